package com.dorvano.myfuellog2.valute;

import java.util.ArrayList;

/**
 * Currencies and rates read from an exchange-rate feed, kept in feed order: the rate at index i
 * belongs to the currency at index i. getRate gives null for a currency whose rate was not read.
 */
public class ExchangeRates {
    private ArrayList<String> currencyList;
    private String updateDate;

    private final ArrayList<Double> rates = new ArrayList<>();

    public ExchangeRates() {
        currencyList = new ArrayList<>();
    }

    public void addCurrency(String currency) {
        currencyList.add(currency);
    }

    public void addRate(Double rate) {
        rates.add(rate);
    }

    public Double getRate(int index) {
        return index < rates.size() ? rates.get(index) : null;
    }

    public ArrayList<String> getCurrencyList() {
        return currencyList;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }
}
