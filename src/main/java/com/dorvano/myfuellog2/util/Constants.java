package com.dorvano.myfuellog2.util;

import com.dorvano.myfuellog2.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Costanti condivise: le tavolozze dei grafici e dei selettori di colore, le icone del calendario
 * della timeline e l'elenco dei loghi delle marche.
 * <p>
 * I colori sono valori ARGB già pronti (non id di risorsa). Le tavolozze SCURI, MEDI, MEDIO_CHIARI
 * e CHIARI seguono la stessa sequenza di tinte, alternate perché due fette o due tratti vicini
 * restino distinguibili; cambia solo la tonalità (700, 500, 300, 200 della tavolozza Material).
 */
public class Constants {

    /**
     * Toni scuri (Material 700). Il primo è il colore predefinito delle icone personalizzate, e i
     * tratti di un viaggio li usano in ordine, ricominciando dal primo.
     */
    public static final int[] MIEI_COLORI_SCURI = {
            0xFF1976D2, // blue
            0xFFD32F2F, // red
            0xFF388E3C, // green
            0xFFF57C00, // orange
            0xFF7B1FA2, // purple
            0xFF00796B, // teal
            0xFFFFA000, // amber
            0xFF303F9F, // indigo
            0xFFC2185B, // pink
            0xFF689F38, // light green
            0xFF0097A7, // cyan
            0xFFE64A19, // deep orange
            0xFF512DA8, // deep purple
            0xFFAFB42B, // lime
            0xFF5D4037, // brown
            0xFF455A64  // blue grey
    };

    /**
     * Toni medi (Material 500).
     */
    public static final int[] MIEI_COLORI_MEDI = {
            0xFF2196F3, // blue
            0xFFF44336, // red
            0xFF4CAF50, // green
            0xFFFF9800, // orange
            0xFF9C27B0, // purple
            0xFF009688, // teal
            0xFFFFC107, // amber
            0xFF3F51B5, // indigo
            0xFFE91E63, // pink
            0xFF8BC34A, // light green
            0xFF00BCD4, // cyan
            0xFFFF5722, // deep orange
            0xFF673AB7, // deep purple
            0xFFCDDC39, // lime
            0xFF795548, // brown
            0xFF607D8B  // blue grey
    };

    /**
     * Toni medio chiari (Material 300).
     */
    public static final int[] MIEI_COLORI_MEDIO_CHIARI = {
            0xFF64B5F6, // blue
            0xFFE57373, // red
            0xFF81C784, // green
            0xFFFFB74D, // orange
            0xFFBA68C8, // purple
            0xFF4DB6AC, // teal
            0xFFFFD54F, // amber
            0xFF7986CB, // indigo
            0xFFF06292, // pink
            0xFFAED581, // light green
            0xFF4DD0E1, // cyan
            0xFFFF8A65, // deep orange
            0xFF9575CD, // deep purple
            0xFFDCE775, // lime
            0xFFA1887F, // brown
            0xFF90A4AE  // blue grey
    };

    /**
     * Toni chiari (Material 200), usati per prime nei grafici da stampare su fondo bianco.
     */
    public static final int[] MIEI_COLORI_CHIARI = {
            0xFF90CAF9, // blue
            0xFFEF9A9A, // red
            0xFFA5D6A7, // green
            0xFFFFCC80, // orange
            0xFFCE93D8, // purple
            0xFF80CBC4, // teal
            0xFFFFE082, // amber
            0xFF9FA8DA, // indigo
            0xFFF48FB1, // pink
            0xFFC5E1A5, // light green
            0xFF80DEEA, // cyan
            0xFFFFAB91, // deep orange
            0xFFB39DDB, // deep purple
            0xFFE6EE9C, // lime
            0xFFBCAAA4, // brown
            0xFFB0BEC5  // blue grey
    };

    /**
     * Un colore per mese, da gennaio (indice 0) a dicembre (11): freddi d'inverno, verdi in
     * primavera, gialli e arancio d'estate, rossi e bruni d'autunno.
     */
    public static final int[] MIEI_COLORI_MESI = {
            0xFF1E88E5, // gennaio - blue 600
            0xFF3949AB, // febbraio - indigo 600
            0xFF00ACC1, // marzo - cyan 600
            0xFF43A047, // aprile - green 600
            0xFF7CB342, // maggio - light green 600
            0xFFFDD835, // giugno - yellow 600
            0xFFFFB300, // luglio - amber 600
            0xFFFB8C00, // agosto - orange 600
            0xFFF4511E, // settembre - deep orange 600
            0xFFE53935, // ottobre - red 600
            0xFF8E24AA, // novembre - purple 600
            0xFF6D4C41  // dicembre - brown 600
    };

    /**
     * Colori delle categorie del veicolo leggibili su fondo scuro (Material 300).
     */
    public static final int[] MIEI_COLORI_CATEGORIE_CHIARI = {
            0xFF64B5F6, // blue
            0xFF81C784, // green
            0xFFFFD54F, // amber
            0xFFE57373, // red
            0xFFBA68C8, // purple
            0xFF4DD0E1, // cyan
            0xFFFFB74D, // orange
            0xFFE0E0E0  // grey
    };

    /**
     * Colori delle categorie del veicolo leggibili su fondo chiaro (Material 800).
     */
    public static final int[] MIEI_COLORI_CATEGORIE_SCURI = {
            0xFF1565C0, // blue
            0xFF2E7D32, // green
            0xFFFF8F00, // amber
            0xFFC62828, // red
            0xFF6A1B9A, // purple
            0xFF00838F, // cyan
            0xFFEF6C00, // orange
            0xFF424242  // grey
    };

    /**
     * Icona del giorno del mese: l'indice è il giorno meno uno (giorno 1 = indice 0, giorno 31 =
     * indice 30).
     */
    public static final int[] immaginiCalendario = {
            R.drawable.lay_util_calendario_1, R.drawable.lay_util_calendario_2,
            R.drawable.lay_util_calendario_3, R.drawable.lay_util_calendario_4,
            R.drawable.lay_util_calendario_5, R.drawable.lay_util_calendario_6,
            R.drawable.lay_util_calendario_7, R.drawable.lay_util_calendario_8,
            R.drawable.lay_util_calendario_9, R.drawable.lay_util_calendario_10,
            R.drawable.lay_util_calendario_11, R.drawable.lay_util_calendario_12,
            R.drawable.lay_util_calendario_13, R.drawable.lay_util_calendario_14,
            R.drawable.lay_util_calendario_15, R.drawable.lay_util_calendario_16,
            R.drawable.lay_util_calendario_17, R.drawable.lay_util_calendario_18,
            R.drawable.lay_util_calendario_19, R.drawable.lay_util_calendario_20,
            R.drawable.lay_util_calendario_21, R.drawable.lay_util_calendario_22,
            R.drawable.lay_util_calendario_23, R.drawable.lay_util_calendario_24,
            R.drawable.lay_util_calendario_25, R.drawable.lay_util_calendario_26,
            R.drawable.lay_util_calendario_27, R.drawable.lay_util_calendario_28,
            R.drawable.lay_util_calendario_29, R.drawable.lay_util_calendario_30,
            R.drawable.lay_util_calendario_31
    };

    /**
     * Loghi delle marche, come nome file: il nome senza ".png" è il drawable del logo, cercato per
     * nome. "auto.png" e "moto.png" stanno per nessuna marca precisa. I nomi
     * sono in minuscolo con "_" al posto di spazi e trattini ("mercedes-benz" diventa
     * "mercedes_benz.png"), come li scrivono gli import.
     */
    public static final ArrayList<String> MARCHE = new ArrayList<>(Arrays.asList(
            "auto.png",
            "moto.png",
            "abarth.png",
            "alfa_romeo.png",
            "aprilia.png",
            "aston_martin.png",
            "audi.png",
            "benelli.png",
            "bentley.png",
            "bmw.png",
            "buick.png",
            "byd.png",
            "cadillac.png",
            "chevrolet.png",
            "chrysler.png",
            "citroen.png",
            "cupra.png",
            "dacia.png",
            "daewoo.png",
            "daihatsu.png",
            "dodge.png",
            "ds.png",
            "ducati.png",
            "ferrari.png",
            "fiat.png",
            "ford.png",
            "harley_davidson.png",
            "honda.png",
            "husqvarna.png",
            "hyundai.png",
            "infiniti.png",
            "isuzu.png",
            "jaguar.png",
            "jeep.png",
            "kawasaki.png",
            "kia.png",
            "ktm.png",
            "lada.png",
            "lamborghini.png",
            "lancia.png",
            "land_rover.png",
            "lexus.png",
            "lotus.png",
            "maserati.png",
            "mazda.png",
            "mercedes_benz.png",
            "mg.png",
            "mini.png",
            "mitsubishi.png",
            "moto_guzzi.png",
            "nissan.png",
            "opel.png",
            "peugeot.png",
            "piaggio.png",
            "polestar.png",
            "porsche.png",
            "renault.png",
            "rover.png",
            "saab.png",
            "seat.png",
            "skoda.png",
            "smart.png",
            "ssangyong.png",
            "subaru.png",
            "suzuki.png",
            "tesla.png",
            "toyota.png",
            "triumph.png",
            "vespa.png",
            "volkswagen.png",
            "volvo.png",
            "yamaha.png"
    ));
}
