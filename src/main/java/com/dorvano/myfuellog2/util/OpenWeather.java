package com.dorvano.myfuellog2.util;

/**
 * Weather at a place, as OpenWeatherMap reads it from the OpenWeatherMap answer (or as
 * DialogRifornimento fills it from the Awareness snapshot).
 */
public class OpenWeather {

    public CurrentCondition currentCondition = new CurrentCondition();
    public Temperature temperature = new Temperature();

    /**
     * Condition code and humidity. The condition is stored as text, e.g. "owm:801" for the
     * OpenWeatherMap id 801.
     */
    public static class CurrentCondition {
        private int weatherId;
        private String condition;
        private int humidity;

        public int getWeatherId() {
            return weatherId;
        }

        public void setWeatherId(int weatherId) {
            this.weatherId = weatherId;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public int getHumidity() {
            return humidity;
        }

        public void setHumidity(int humidity) {
            this.humidity = humidity;
        }
    }

    /**
     * Temperatures in the unit of the answer.
     */
    public static class Temperature {
        private float temp;
        private float minTemp;
        private float maxTemp;

        public float getTemp() {
            return temp;
        }

        public void setTemp(float temp) {
            this.temp = temp;
        }

        public void setMinTemp(float minTemp) {
            this.minTemp = minTemp;
        }

        public void setMaxTemp(float maxTemp) {
            this.maxTemp = maxTemp;
        }
    }
}
