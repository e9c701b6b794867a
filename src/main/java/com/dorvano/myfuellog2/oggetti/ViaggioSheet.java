/*
 * Immutable value holding a drawable resource id, a title and a number, all fixed by the
 * constructor and read through getters; nothing is validated, so a null title is kept.
 */
package com.dorvano.myfuellog2.oggetti;

public class ViaggioSheet
{
    private int mDrawableRes;
    private String mTitle;
    private int mNumero;

    public ViaggioSheet(int drawableResource, String title, int numero)
    {
        mDrawableRes = drawableResource;
        mTitle = title;
        mNumero = numero;
    }

    public int getDrawableResource()
    {
        return mDrawableRes;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public int getNumero()
    {
        return mNumero;
    }
}
