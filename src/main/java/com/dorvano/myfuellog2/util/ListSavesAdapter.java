package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvano.myfuellog2.oggetti.GoogleDriveFileHolder;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * List of the saves found on Google Drive, one row per file in the order given. The first line is
 * the save's date, read from a file name "&lt;date&gt;-save.myfl" (other names are shown as they
 * are); the second lists the vehicles stored in the file's properties, each as "name (plate)",
 * at most six followed by "...".
 */
public class ListSavesAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<GoogleDriveFileHolder> saves;

    private final SimpleDateFormat sdfFileAlt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault());
    private final SimpleDateFormat sdfFile = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

    public ListSavesAdapter(Context context, ArrayList<GoogleDriveFileHolder> saves) {
        this.context = context;
        this.saves = saves;
    }

    @Override
    public int getCount() {
        return saves.size();
    }

    @Override
    public GoogleDriveFileHolder getItem(int position) {
        return saves.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        TextView nome = view.findViewById(android.R.id.text1);
        TextView mezzi = view.findViewById(android.R.id.text2);

        GoogleDriveFileHolder save = saves.get(position);
        nome.setText(nomeSave(save.getName()));

        String elenco = elencoMezzi(save.getProperties());
        mezzi.setText(elenco);
        mezzi.setVisibility(elenco.equals("") ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * The date of a "-save.myfl" file, read with the underscore-and-dash pattern first and then
     * with the space-and-colon one; if both fail, the bare stem. Any other name is returned as is.
     */
    private String nomeSave(String nomeFile) {
        if (nomeFile == null) return "";
        if (!nomeFile.contains("-save.myfl")) return nomeFile;
        String stem = nomeFile.replace("-save.myfl", "");
        Date date;
        try {
            date = sdfFileAlt.parse(stem);
            return dateFormat.format(date);
        } catch (ParseException e) {
            try {
                date = sdfFile.parse(stem);
                return dateFormat.format(date);
            } catch (ParseException ex) {
                return stem;
            }
        }
    }

    /**
     * Each property value is a JSON object with name and plate; an empty plate shows the name
     * alone and a value that does not parse is skipped. Listed in reverse order, one per line.
     */
    private String elencoMezzi(Map<String, String> properties) {
        if (properties == null) return "";
        ArrayList<String> mezzi = new ArrayList<>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            try {
                JSONObject obj = new JSONObject(entry.getValue());
                String name = obj.getString("name");
                String plate = obj.getString("plate");
                if (plate.equals("")) {
                    mezzi.add(name);
                } else {
                    mezzi.add(name + " (" + plate + ")");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.reverse(mezzi);
        StringBuilder elenco = new StringBuilder();
        int conta = 0;
        for (String s : mezzi) {
            if (conta > 0) elenco.append("\n");
            elenco.append(s);
            conta++;
            if (conta > 5 && conta < mezzi.size()) {
                elenco.append("\n...");
                break;
            }
        }
        return elenco.toString();
    }
}
