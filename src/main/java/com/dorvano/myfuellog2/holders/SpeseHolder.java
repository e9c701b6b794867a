/*
 * Binds one expense record into a list row and builds that row's long-press menu. bindManutenzione
 * fills the views either as a grand-total row or as a single expense row. It ends by storing a
 * "<number>-<photo flag>" string as the row's tag. onCreateContextMenu later parses that tag to
 * decide which menu entries to add, so a row must be bound before its menu can open. The vehicle
 * passed to the constructor decides whether distances are shown as odometer values or as time
 * periods.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Holds references to the row's child views, looked up once per holder, so rebinding a recycled
 * row only changes their content.
 */
public class SpeseHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

    /**
     * Vehicle whose distance unit picks the odometer and interval format for every row bound by
     * this holder.
     */
    private DbMezzo dbMezzo;
    /**
     * Taken from the DBAdapter singleton rather than from itemView; it is used for strings,
     * colours and icon drawables.
     */
    private final Context context;
    private final TextView descrizione;
    private final TextView number;
    private final ImageView icona;
    private final TextView importo;
    private final TextView periodo;
    private final TextView note;
    private final TextView km;
    private final ImageView ripeti;
    private final ImageView photo;
    private final IconicsImageView newPneu;
    private final IconicsImageView noNewPneu;
    /**
     * Locale-aware integer formatter with digit grouping, used only for the total row's quantity,
     * e.g. 1234 becomes "1,234" in an English locale.
     */
    private final NumberFormat integerFormat;

    public SpeseHolder(View itemView, DbMezzo dbMezzo) {
        super(itemView);
        integerFormat = NumberFormat.getIntegerInstance(Locale.getDefault());
        this.dbMezzo = dbMezzo;
        descrizione = itemView.findViewById(R.id.descrizione);
        number = itemView.findViewById(R.id.number);
        icona = itemView.findViewById(R.id.icona);
        periodo = itemView.findViewById(R.id.periodo);
        importo = itemView.findViewById(R.id.importo);
        note = itemView.findViewById(R.id.note);
        km = itemView.findViewById(R.id.km);
        ripeti = itemView.findViewById(R.id.ripeti);
        photo = itemView.findViewById(R.id.photo);
        newPneu = itemView.findViewById(R.id.new_pneu);
        noNewPneu = itemView.findViewById(R.id.no_new_pneu);
        context = DBAdapter.getInstance().getContext();
        itemView.setOnCreateContextMenuListener(this);
    }

    /**
     * Both entries share the same item id parsed from the tag, so they differ only by group (0
     * repeats the expense, 1 opens the document). A tag whose first part is not an integer makes
     * Integer.parseInt throw.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The tag has the form "<id>-<hasPhoto>"; "T" marks the total row
        String id, ha_foto;
        String[] temp = v.getTag().toString().split("-");
        // A tag without "-" is taken whole as the id and treated as having no photo.
        if (temp.length > 1) {
            id = temp[0];
            ha_foto = temp[1];
        } else {
            id = v.getTag().toString();
            ha_foto = "0";
        }
        // The total row's tag "T-T" yields id "T", so it gets no menu at all.
        if (!id.equals("T")) {
            menu.setHeaderTitle(context.getString(R.string.action));
            menu.add(0, Integer.parseInt(id), 0,
                    context.getString(R.string.repeat_expense));
            if (ha_foto.equals("1"))
                menu.add(1, Integer.parseInt(id), 1,
                        context.getString(R.string.view_document));
        }
    }

    /**
     * Every visibility and colour is set on both sides of each branch because recycled holders
     * keep whatever the previous record left in the views.
     */
    public void bindManutenzione(DbManutenzione oh, long idMezzo) {

        // A null tab id is treated the same as "T", so such a record is drawn as the total row.
        if (oh.getTabId() == null || oh.getTabId().equals("T")) {
            icona.setImageResource(R.drawable.money);
            descrizione.setText(context.getString(R.string.total));
            // The quantity view may be absent from the layout in use, hence the null check.
            if (number != null)
                number.setText(integerFormat.format(oh.getQuantita()));
            importo.setText(TabAdapter.getInstance().getCurrencyFormatter().format(oh.getPrezzo()));
            // Negative amounts are red; otherwise theme number 1 gets light blue and any other
            // theme gets blue.
            if (oh.getPrezzo() < 0.0) {
                importo.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                if (MyApplication.getInstance().getNumeroTema() == 1)
                    importo.setTextColor(ContextCompat.getColor(context, R.color.light_blue_300));
                else
                    importo.setTextColor(ContextCompat.getColor(context, R.color.blue));
            }
            itemView.setTag("T" + "-" + "T");
        } else {
            // Icon precedence is a stored bitmap, then a vector font icon tinted and sized to 48
            // dp, then a plain drawable resource.
            IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(oh.getIcona());
            if (iconaSpesa.getBitmap() != null) {
                icona.setImageBitmap(iconaSpesa.getBitmap());
            } else if (iconaSpesa.getIcon() != null) {
                icona.setImageDrawable(new IconicsDrawable(context).icon(iconaSpesa.getIcon()).color(iconaSpesa.getColor()).sizeDp(48));
            } else
                icona.setImageResource(iconaSpesa.getResId());
            descrizione.setText(DBAdapter.getInstance().getDescrizioneSpesa(oh.getIcona()));
            String kilometri = "";
            // Builds the " (…)" interval suffix only for a positive interval. With unit 2 the
            // value is converted from minutes to a period with an empty unit; otherwise the raw
            // number is paired with the vehicle's distance unit string.
            if (oh.getDaQuantiKm() > 0) {
                // distance unit 2 means the vehicle is measured in hours
                if (dbMezzo.getUnitaDistanza() == 2) {
                    kilometri = String.format(Locale.getDefault(), " (%s)", context.getApplicationContext()
                            .getString(R.string.span, TabAdapter.getPeriodoDaMinuti(oh.getDaQuantiKm()), ""));
                } else {
                    kilometri = String.format(Locale.getDefault(), " (%s)", context.getApplicationContext()
                            .getString(R.string.span, "" + oh.getDaQuantiKm(), TabAdapter.getInstance().getStrChilometri(dbMezzo)));
                }
            }
            // The suffix is only shown together with the odometer, so a zero odometer clears the
            // field even when an interval exists; e.g. odo 12345 gives "<odo label>: 12345
            // (<interval>)".
            if (oh.getOdo() > 0) {
                if (dbMezzo.getUnitaDistanza() == 2)
                    km.setText(String.format(Locale.getDefault(), "%s%s", TabAdapter.getPeriodoDaMinuti(oh.getOdo()), kilometri));
                else
                    km.setText(String.format(Locale.getDefault(), "%s: %d%s",
                            context.getApplicationContext().getString(R.string.odo), oh.getOdo(), kilometri));
            } else
                km.setText("");
            // Only the two tyre icons show a tyre marker, and an intervention of "NEW" chooses
            // which of the two markers appears.
            if (oh.getIcona().equals("invernali.png") || oh.getIcona().equals("estivi.png")) {
                if (oh.getIntervento().equals("NEW")) {
                    newPneu.setVisibility(View.VISIBLE);
                    noNewPneu.setVisibility(View.GONE);
                } else {
                    newPneu.setVisibility(View.GONE);
                    noNewPneu.setVisibility(View.VISIBLE);
                }
            } else {
                newPneu.setVisibility(View.GONE);
                noNewPneu.setVisibility(View.GONE);
            }
            importo.setText(TabAdapter.getInstance().getCurrencyFormatter().format(oh.getPrezzo()));
            if (oh.getPrezzo() < 0.0) {
                importo.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                if (MyApplication.getInstance().getNumeroTema() == 1)
                    importo.setTextColor(ContextCompat.getColor(context, R.color.light_blue_300));
                else
                    importo.setTextColor(ContextCompat.getColor(context, R.color.blue));
            }
            periodo.setText(oh.getPeriodo());
            String ha_foto;
            // The extra-info area is hidden only when there is no note, no workshop, no photo and
            // the to-do value is below 2 or exactly 10. These are the same cases in which the
            // repeat marker stays hidden.
            if (oh.getNote().equals("") && (oh.getToDo() < 2 || oh.getToDo() == 10)
                    && !oh.isHaFoto() && oh.getOfficina().equals("")) {
                note.setVisibility(View.GONE);
                ripeti.setVisibility(View.GONE);
                photo.setVisibility(View.GONE);
                ha_foto = "0";
            } else {
                note.setVisibility(View.VISIBLE);
                // Shows the workshop, the note, or "workshop - note" when both are present. If
                // both are empty (row visible only for a photo or to-do), the empty note is shown.
                if (oh.getOfficina().equals("") || oh.getNote().equals(""))
                    if (oh.getOfficina().equals(""))
                        note.setText(oh.getNote());
                    else
                        note.setText(oh.getOfficina());
                else
                    note.setText(String.format(Locale.getDefault(), "%s - %s", oh.getOfficina(),
                            oh.getNote()));
                if (oh.getToDo() > 1 && oh.getToDo() != 10)
                    ripeti.setVisibility(View.VISIBLE);
                else
                    ripeti.setVisibility(View.GONE);
                if (oh.isHaFoto()) {
                    photo.setVisibility(View.VISIBLE);
                    ha_foto = "1";
                } else {
                    photo.setVisibility(View.GONE);
                    ha_foto = "0";
                }
            }
            // The tag carries the vehicle id passed in, not the record's own id; e.g. vehicle 7
            // with a photo gives "7-1", which yields menu id 7 with both entries.
            itemView.setTag(idMezzo + "-" + ha_foto);
        }
    }
}
