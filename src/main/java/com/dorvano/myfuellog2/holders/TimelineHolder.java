/*
 * A RecyclerView row holder that fills one timeline row from a Timeline record, with separate bind
 * methods for generic entries, odometer entries, refuelling entries and month headers. Most binds
 * first call riempiTimeline to set up the date badges. The generic and refuelling binds also load
 * up to two photos from file paths and, when the record has coordinates, show a map marker. The
 * map is created asynchronously in the constructor unless a preference hides maps. onMapReady
 * keeps the GoogleMap and draws whatever record was last stored in mTimeline, so a row bound
 * before the map is ready still gets its marker once the map arrives.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.oggetti.Timeline;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.util.Constants;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimelineHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback{
	private final TextView descrizione;
	private final ImageView icona;
	private final TextView periodo;
	private final TextView prezzo;
	private final TextView note;
	private final ImageView calendario;
	private final ImageView laFoto1;
	private final ImageView laFoto2;
	private final RelativeLayout lineaImmagini;
	private final LinearLayout lineaFoto;
	private final TextView mese;
	private final TextView anno;
	private final TextView scrittaLitri;
	private final TextView quantita;
	private final TextView marca;
	private final TextView contaKm;
	private final TextView scrittaKm;
	private final TextView indirizzo;
	private final TextView meseForm;
	private final TextView annoForm;
	private final TextView settimana;
	private final TextView ora;
	private final TextView odo;
	private final View ombra;
	/**
	 * Original amount colour, captured before any bind changes it. It is restored for non-negative
	 * amounts so that red, set for a negative amount, does not carry over when the holder is
	 * recycled.
	 */
	private final ColorStateList coloreImporto;

	private int haPermessi;

	private final NumberFormat currencyFormatter;

	private SimpleDateFormat sdfSett = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
	private SimpleDateFormat sdfOra = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private SimpleDateFormat fMese= new SimpleDateFormat("MMM", Locale.getDefault());
	private SimpleDateFormat fAnno = new SimpleDateFormat("yyyy", Locale.getDefault());

	private GoogleMap mGoogleMap;
	private MapView mapView;
	/**
	 * Taken from the DBAdapter singleton rather than the item view; used for map initialisation,
	 * IconicsDrawable and Glide.
	 */
	private final Context context = DBAdapter.getInstance().getContext();
	/**
	 * Last bound record. onMapReady reads it to draw the marker late, and updateMapContents may
	 * reset it to null when the record has no position.
	 */
	private Timeline mTimeline = null;

	public TimelineHolder(View itemView) {
		super(itemView);

		mapView = itemView.findViewById(R.id.map);
		// The preference defaults to false, so maps are shown unless the user turns them off.
		boolean ascondiMappa = PreferenceManager.getDefaultSharedPreferences(itemView.getContext())
				.getBoolean("pref_hide_maps_timeline", false);
		if (!ascondiMappa) {
			if (mapView != null) {
				// A MapView must receive lifecycle calls from its host. It gets onCreate with no
				// saved state, and getMapAsync later calls onMapReady on this holder.
				mapView.onCreate(null );
				mapView.getMapAsync(this);
			}
		} else {
			if (mapView!= null){
				mapView.setVisibility(View.GONE);
			}
		}

		descrizione = itemView.findViewById(R.id.descrizione);
		icona = itemView.findViewById(R.id.icona);
		periodo = itemView.findViewById(R.id.periodo);
	    prezzo = itemView.findViewById(R.id.importo);
	    coloreImporto = (prezzo != null) ? prezzo.getTextColors() : null;
	    note = itemView.findViewById(R.id.note);
		calendario = itemView.findViewById(R.id.icona_calendario);
		laFoto1 = itemView.findViewById(R.id.la_foto);
		laFoto2 = itemView.findViewById(R.id.la_foto2);
		lineaImmagini = itemView.findViewById(R.id.parte_immagini);
		lineaFoto = itemView.findViewById(R.id.parte_foto);
		mese = itemView.findViewById(R.id.mese_calendario);
		anno = itemView.findViewById(R.id.anno_calendario);
		scrittaLitri = itemView.findViewById(R.id.scritta_litri);
		quantita = itemView.findViewById(R.id.quantita);
		marca = itemView.findViewById(R.id.marca);
		contaKm = itemView.findViewById(R.id.contakm);
		scrittaKm = itemView.findViewById(R.id.scritta_km);
		indirizzo = itemView.findViewById(R.id.indirizzo);
		meseForm = itemView.findViewById(R.id.mese);
		annoForm = itemView.findViewById(R.id.anno);
		settimana = itemView.findViewById(R.id.settimana);
		ora = itemView.findViewById(R.id.ora);
		odo = itemView.findViewById(R.id.odo);
		ombra = itemView.findViewById(R.id.ombra);
		// Some row layouts have no shadow view; when one exists, theme 0 removes its background.
		if (ombra != null ){
			if (MyApplication.getInstance().getNumeroTema()==0) {
				ombra.setBackground(null);
			}
		}
		currencyFormatter = TabAdapter.getInstance().getCurrencyFormatter();
	}

	/**
	 * Stores the map for later binds and, if a record was bound before the map was ready, draws it
	 * now.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		MapsInitializer.initialize(context);
		googleMap.getUiSettings().setMapToolbarEnabled(true);
		mGoogleMap = googleMap;
		if (mTimeline != null) {
			updateMapContents(mTimeline);
		}
	}

	/**
	 * The position checks read mTimeline rather than the parameter, so callers must store the same
	 * record in mTimeline first, as both binds here do. When the map is not ready, a record with a
	 * position is kept so onMapReady can draw it later. A record at 0,0 clears mTimeline so
	 * nothing is drawn.
	 */
	private void updateMapContents(Timeline timeline) {
		// Without a map or a position, hide the map
		if ((mGoogleMap == null) || ((mTimeline.getLatitudine() == 0) && (mTimeline.getLongitudine() == 0))) {
			if ((mTimeline.getLatitudine() == 0) && (mTimeline.getLongitudine() == 0)) {
				mTimeline = null;
			} else {
				mTimeline = timeline;
			}
			mapView.setVisibility(View.GONE);
			return;
		}
		// The same map instance serves every record this recycled row shows, so the previous
		// marker is removed first.
		mGoogleMap.clear();
		LatLng latLng = new LatLng(mTimeline.getLatitudine(), mTimeline.getLongitudine());
		String nome;
		// The marker title is the workshop name when it is non-empty, otherwise the record title.
		if ((timeline.getOfficina() != null) && (!timeline.getOfficina().equals(""))) {
			nome = timeline.getOfficina();
		} else {
			nome = timeline.getTitolo();
		}
		mGoogleMap.addMarker(new MarkerOptions().
				position(latLng).
				title(nome));
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				latLng,12));
		// Re-shows the image area, which mettiLeImmagini hides for records without photos.
		lineaImmagini.setVisibility(View.VISIBLE);
		mapView.setVisibility(View.VISIBLE);
System.out.println("aaxxaa "+lineaImmagini.getVisibility()+" "+mapView.getVisibility());
	}

	/**
	 * mTimeline is set before mettiLeImmagini and updateMapContents because updateMapContents
	 * reads it. The map is hidden first and only made visible again by updateMapContents when the
	 * map is ready and a position exists.
	 */
	public void bindGenerico(Timeline timeline, DbMezzo mMezzo){
	    if  (timeline != null) {
	    	riempiTimeline(timeline);
	    	descrizione.setText(timeline.getTitolo());
			mTimeline = timeline;
			mettiLeImmagini(timeline);
			if (mapView != null) {
				mapView.setVisibility(View.GONE);
				if ((timeline.getLatitudine() != 0) || (timeline.getLongitudine() != 0)) {
					updateMapContents(timeline);
				}
			}
	    	// The icon depends on the type: 5 green flag with the note, 6 and 9 parking, 7
	    	// steering wheel, 8 red flag, 4 note icon with the note as the title, and 2 an expense
	    	// icon.
	    	if (timeline.getTipo() == 5) {
	    		icona.setImageResource(R.drawable.bandiera_verde);
	    		note.setText(timeline.getNote());
			} else if ((timeline.getTipo() == 6) || (timeline.getTipo() == 9)) {
	    		icona.setImageResource(R.drawable.free_parking);
	    	} else if (timeline.getTipo() == 7) {
	    		icona.setImageResource(R.drawable.steering_wheel_green);
			} else if (timeline.getTipo() == 8) {
				icona.setImageResource(R.drawable.bandiera_rossa);
			} else if (timeline.getTipo() == 4) {
				icona.setImageResource(R.drawable.note);
				descrizione.setText(timeline.getNote());
			} else if (timeline.getTipo() == 2) {
				// The expense icon is chosen in order: a stored bitmap, then an icon font glyph in
				// its colour at 48dp, then a drawable resource id.
				IconaSpesa ic = DBAdapter.getInstance().getIconaSpesa(timeline.getIcona());
				if (ic.getBitmap() != null) {
					icona.setImageBitmap(ic.getBitmap());
				} else if (ic.getIcon() != null) {
					icona.setImageDrawable(new IconicsDrawable(context)
							.icon(ic.getIcon())
							.color(ic.getColor())
							.sizeDp(48));
				} else {
					icona.setImageResource(ic.getResId());
				}

				note.setText(timeline.getOfficina());
	    	}
			// An amount of zero shows nothing. A negative amount is drawn red, using a custom
			// shade under theme 1, and a positive amount gets back the original colour.
			if (timeline.getImporto() != 0) {
				prezzo.setText(String.format(Locale.getDefault(), "%s",
						 currencyFormatter.format(timeline.getImporto())));
				if (timeline.getImporto() < 0 ){
					if (MyApplication.getInstance().getNumeroTema() == 1) {
						prezzo.setTextColor(Color.parseColor("#FF3643"));
					} else {
						prezzo.setTextColor(Color.RED);
					}
				} else {
					prezzo.setTextColor(coloreImporto);
				}
			} else {
				prezzo.setText("");
			}
			// Types 5 and 2 already used the note line for their own text, so only other types
			// show the address there.
			if ((timeline.getTipo() != 5) && (timeline.getTipo() != 2)) note.setText(timeline.getIndirizzo());
	    	periodo.setText(timeline.getDescrizione());
			settimana.setText(sdfSett.format(timeline.getQuando()));
			ora.setText(sdfOra.format(timeline.getQuando()));
			// An odometer reading of zero or less shows nothing. With distance unit 2 the values
			// are divided by 60, so odo 150 and odoEnd 270 give "2.5 (2.0 label)". A span is added
			// only when odoEnd is non-zero and greater than odo.
			if (timeline.getOdo() > 0) {
				if (mMezzo.getUnitaDistanza() == 2) {
					if ((timeline.getOdoEnd() != 0) && (timeline.getOdoEnd() > timeline.getOdo())){
						odo.setText(String.format(Locale.getDefault(), "%.1f (%.1f %s)",
								timeline.getOdo()/60.0,
								(timeline.getOdoEnd()-timeline.getOdo())/60.0,
								timeline.getScrittaKm()));
					} else {
						odo.setText(String.format(Locale.getDefault(), "%.1f",
								timeline.getOdo()/60.0));
					}
				} else {
					if ((timeline.getOdoEnd() != 0) && (timeline.getOdoEnd() > timeline.getOdo())){
						odo.setText(String.format(Locale.getDefault(), "%d (%d %s)",
								timeline.getOdo(),
								timeline.getOdoEnd()-timeline.getOdo(),
								timeline.getScrittaKm()));
					} else {
						odo.setText(String.format(Locale.getDefault(), "%d",
								timeline.getOdo()));
					}
				}
			} else {
				odo.setText("");
			}
	    }
	}

	/**
	 * The vediData mode sets which date badges show. Mode 0 shows none, 1 the calendar only, 2
	 * month and calendar, 4 year and month, and any other value shows all three. In modes 2 and 4,
	 * type 3 hides the month. INVISIBLE keeps the space in the layout so rows stay aligned.
	 */
	private void riempiTimeline(Timeline timeline){
		if (timeline.getVediData() == 0){
			anno.setVisibility(View.INVISIBLE);
			mese.setVisibility(View.INVISIBLE);
			calendario.setVisibility(View.INVISIBLE);
		} else if (timeline.getVediData() == 1){
			anno.setVisibility(View.INVISIBLE);
			mese.setVisibility(View.INVISIBLE);
			calendario.setVisibility(View.VISIBLE);
		} else if (timeline.getVediData() == 2){
			anno.setVisibility(View.INVISIBLE);
			if (timeline.getTipo() == 3) {
				mese.setVisibility(View.INVISIBLE);
			} else {
				mese.setVisibility(View.VISIBLE);
			}
			calendario.setVisibility(View.VISIBLE);
		} else  if (timeline.getVediData() == 4){
				anno.setVisibility(View.VISIBLE);
				if (timeline.getTipo() == 3) {
					mese.setVisibility(View.INVISIBLE);
				} else {
					mese.setVisibility(View.VISIBLE);
				}
				calendario.setVisibility(View.INVISIBLE);
		} else {
			anno.setVisibility(View.VISIBLE);
			mese.setVisibility(View.VISIBLE);
			calendario.setVisibility(View.VISIBLE);
		}

		// The texts are set even when hidden, so changing only the visibility later would show the
		// current record's date.
		mese.setText(fMese.format(timeline.getQuando()).toUpperCase());
		anno.setText(fAnno.format(timeline.getQuando()));
		if (calendario.getVisibility() == View.VISIBLE) {
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.setTimeInMillis(timeline.getQuando());
			// The day of the month gives a zero-based index: day 1 uses entry 0 and day 31 uses
			// entry 30, so the image array needs at least 31 entries.
			int quale = cal.get(Calendar.DAY_OF_MONTH) - 1;
			calendario.setImageResource(Constants.immaginiCalendario[quale]);
		}
	}

	/**
	 * Loads a photo file into the given view, or hides the view when the file is missing. It also
	 * sets the shared TabAdapter.permessoWrite flag.
	 */
	private void mettiLaFoto(final String path, final ImageView quale){
		if (quale == null) {
			return;
		}
		haPermessi = 1;
		TabAdapter.permessoWrite = true;
		File f = new File(path);
		if (f.exists()) {
			if (MyApplication.getInstance().getNumeroTema()==1){
				quale.setBackgroundColor(Color.WHITE);
			}
			// The tag records which path this view expects. The load callback drops a bitmap whose
			// path no longer matches, as happens after the row is rebound and mettiLeImmagini
			// cleared the tag.
			quale.setTag(path);
			Glide.with(context)
					.asBitmap()
					.load(f)
					.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
					.into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
						@Override
						public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
							if (!path.equals(quale.getTag())) return;
							quale.setImageBitmap(resource);
							quale.setVisibility(View.VISIBLE);
						}
					});
		} else {
			quale.setVisibility(View.GONE);
		}
	}

	/**
	 * Layouts without the first photo view are skipped entirely; the second view is assumed to
	 * exist whenever the first does. Tags are cleared first so late loads for the previous record
	 * are ignored.
	 */
	private void mettiLeImmagini(Timeline timeline) {
		if (laFoto1 == null) return;
		laFoto1.setTag(null);
		laFoto2.setTag(null);
		if ((timeline.getPathFoto() == null) || (timeline.getPathFoto().equals(""))){
			lineaImmagini.setVisibility(View.GONE);
			lineaFoto.setVisibility(View.GONE);
		} else {
			lineaImmagini.setVisibility(View.VISIBLE);
			lineaFoto.setVisibility(View.VISIBLE);
			laFoto1.setVisibility(View.VISIBLE);
			// Two photos are stored in one tab-separated string, so "a.jpg\tb.jpg" loads a.jpg
			// into the first view and b.jpg into the second. Anything after the second path is
			// ignored. A string with a trailing tab splits into one element, and then no photo is
			// loaded.
			if (timeline.getPathFoto().contains("\t")) {
				String s[] = timeline.getPathFoto().split("\t");
				if (s.length > 1) {
					laFoto2.setVisibility(View.VISIBLE);
					String path1 = s[0];


					String path2 = s[1];

					System.out.println("La foto1 "+path1+" "+laFoto1);
					mettiLaFoto(path1, laFoto1);
					System.out.println("La foto2 "+path2+" "+laFoto2);
					mettiLaFoto(path2, laFoto2);
				}
			} else {
				System.out.println("La fotox "+timeline.getPathFoto()+" "+laFoto1);
				mettiLaFoto(timeline.getPathFoto(), laFoto1);
				laFoto2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Odometer rows show only the date badges, the reading with its unit label, and the note as
	 * the title. The value is divided by 60 to one decimal when the distance unit is 2.
	 */
	public void bindOdo(Timeline timeline, DbMezzo mMezzo){
	    if  (timeline != null) {
	    	riempiTimeline(timeline);
	    	mTimeline = timeline;
			if (mMezzo.getUnitaDistanza() == 2) {
				contaKm.setText(String.format(Locale.getDefault(), "%.1f", timeline.getOdo()/60.0));
			} else {
				contaKm.setText(String.format(Locale.getDefault(), "%d", timeline.getOdo()));
			}
			scrittaKm.setText(timeline.getScrittaKm());
	    	descrizione.setText(timeline.getNote());
	    }
	}

	/**
	 * Same map and photo handling as bindGenerico, with fuel-specific fields added.
	 */
	public void bindRifornimento(Timeline timeline, DbMezzo mMezzo){
	    if  (timeline != null) {
			riempiTimeline(timeline);
			mTimeline = timeline;
System.out.println("aaxxaa rifo mettiLeImmagini");
			mettiLeImmagini(timeline);
			if (mapView != null) {
				mapView.setVisibility(View.GONE);
				if ((timeline.getLatitudine() != 0) || (timeline.getLongitudine() != 0)) {
					updateMapContents(timeline);
				}
			}
			// The unit price is the amount divided by the quantity: 60.00 for 40.00 units gives
			// 1.500, shown to three decimals beside the quantity label.
			double prezzoLit = timeline.getImporto()/timeline.getQuantita();
	    	scrittaLitri.setText(String.format(Locale.getDefault(), "%s (%.3f)", timeline.getScrittaLitri(), prezzoLit));
	    	quantita.setText(String.format(Locale.getDefault(), "%s", String.format(Locale.getDefault(), "%.2f", timeline.getQuantita())));
	    	descrizione.setText(timeline.getTitolo());
	    	// Only positive amounts are shown here, and the text colour is not changed.
	    	if (timeline.getImporto() > 0) {
	    		prezzo.setText(String.format(Locale.getDefault(), "%s", currencyFormatter.format(timeline.getImporto()) ));
	    	} else {
	    		prezzo.setText("");
	    	}
	    	marca.setText(timeline.getOfficina());
			indirizzo.setText(timeline.getIndirizzo());
			settimana.setText(sdfSett.format(timeline.getQuando()));
			ora.setText(sdfOra.format(timeline.getQuando()));
			if (timeline.getOdo() > 0) {
				if (mMezzo.getUnitaDistanza()==2){
					odo.setText(String.format(Locale.getDefault(), "%.1f", timeline.getOdo()/60.0));
				} else {
					odo.setText(String.format(Locale.getDefault(), "%d", timeline.getOdo()));
				}
			} else {
				odo.setText("");
			}

	    }
	}

	/**
	 * Header rows show the standalone month name ("LLLL") and the year. A new formatter is built
	 * on each call.
	 */
	public void bindData(Timeline timeline, DbMezzo mMezzo){
	    if  (timeline != null) {
			meseForm.setText(new SimpleDateFormat("LLLL", Locale.getDefault()).format(timeline.getQuando()));
	    	annoForm.setText(fAnno.format(timeline.getQuando()));
	    }
	}
}
