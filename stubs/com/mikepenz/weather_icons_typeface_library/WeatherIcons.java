// Stand-in for the weather-icons Iconics typeface (not served by any registry): the "wic" font that Iconics registers
// from stubs/res (define_font_weather_icons). Its font, stubs/assets/fonts/weather-icons-stand-in.ttf, is a copy of
// DejaVu Sans; it holds the icons the app draws: "not available", the two temperature units and the OpenWeatherMap
// condition codes, each code drawn with a DejaVu Sans symbol of its group.
package com.mikepenz.weather_icons_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class WeatherIcons implements ITypeface {
    private static final String TTF_FILE = "fonts/weather-icons-stand-in.ttf";
    private static final String CODES = "200 201 202 210 211 212 221 230 231 232 300 301 302 310 311 312 313 314 321 "
            + "500 501 502 503 504 511 520 521 522 531 600 601 602 611 612 613 615 616 620 621 622 "
            + "701 711 721 731 741 751 761 762 771 781 800 801 802 803 804 900 901 902 903 904 905 906";
    private static final LinkedHashMap<String, Character> CHARS = new LinkedHashMap<>();
    private static Typeface typeface;

    static {
        CHARS.put("wic_na", '?');
        CHARS.put("wic_celsius", '\u2103');
        CHARS.put("wic_fahrenheit", '\u2109');
        for (String code : CODES.split(" ")) {
            CHARS.put("wic_owm_" + code, glyph(code));
        }
    }

    /** Thunderstorm, drizzle, rain, snow, mist and the like, clear sky or clouds, extreme. */
    private static char glyph(String code) {
        switch (code.charAt(0)) {
            case '2': return '\u2608';
            case '3': return '\u2602';
            case '5': return '\u2614';
            case '6': return '\u2744';
            case '7': return '\u2261';
            case '8': return code.equals("800") ? '\u2600' : '\u2601';
            default: return '\u26a0';
        }
    }

    @Override
    public IIcon getIcon(String key) {
        return CHARS.containsKey(key) ? new Icon(key) : null;
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        return CHARS;
    }

    @Override
    public String getMappingPrefix() {
        return "wic";
    }

    @Override
    public String getFontName() {
        return "Weather Icons";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public int getIconCount() {
        return CHARS.size();
    }

    @Override
    public Collection<String> getIcons() {
        return CHARS.keySet();
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    @Override
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), TTF_FILE);
        }
        return typeface;
    }

    private static final class Icon implements IIcon {
        private final String name;

        Icon(String name) {
            this.name = name;
        }

        @Override
        public String getFormattedName() {
            return "{" + name + "}";
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public char getCharacter() {
            return CHARS.get(name);
        }

        @Override
        public ITypeface getTypeface() {
            return new WeatherIcons();
        }
    }
}
