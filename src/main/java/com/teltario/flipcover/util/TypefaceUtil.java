/*
 * Maps integer font codes 0 to 18 to typefaces and caches each one after its first creation.
 * setTypeface reads a code from a view's styled attributes and applies a font only for code 18.
 * obtaintTypeface serves the cache under a lock and falls back to createTypeface on a miss.
 */
package com.teltario.flipcover.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.teltario.flipcover2.R;

public final class TypefaceUtil {
    /**
     * Keyed by font code. The initial capacity of 19 matches codes 0 through 18.
     */
    private static final SparseArray<Typeface> mTypefaces = new SparseArray<Typeface>(19);
    /**
     * Guards both the lookup and the insert, so two threads cannot create and store the same code
     * at once.
     */
    private static final Object lock = new Object();
    public static void setTypeface(Context context, AttributeSet attrs, TextView tv) {
        // Errors from reading attributes or loading the font are swallowed, leaving the text view
        // untouched.
        try{
            TypedArray tya = context.obtainStyledAttributes(attrs,
                    R.styleable.MyFontStyle);
            // Falls back to code 9 when the attribute is missing. That code is never applied,
            // since only 18 passes the check below.
            int fontCode = tya.getInt(R.styleable.MyFontStyle_fontStyle, 9);
            tya.recycle();
            // Only the asset font is set explicitly; every other code leaves the view's existing
            // typeface as it is.
            if (fontCode == 18) {
                Typeface font = obtaintTypeface(context, fontCode);
                if (font != null) {
                    tv.setTypeface(font);
                }
            }
        }catch(Exception e){
            
        }

    }

    public static Typeface obtaintTypeface(Context context, int type)
            throws IllegalArgumentException {
        Typeface typeface = null;
        try {
            synchronized (lock) {
                typeface = mTypefaces.get(type);
                // Null results are not stored, so an unknown code reaches createTypeface again on
                // every call.
                if (typeface == null) {
                    typeface = createTypeface(context, type);
                    if (typeface != null) {
                        mTypefaces.put(type, typeface);
                    } 
                }
            }
        } catch (Exception e) {
            // An exception, such as a failed asset load, is reported as null rather than thrown.
            return null;
        }

        return typeface;

    }
    private static Typeface createTypeface(Context context, int type) {
        Typeface typeface;
        // Codes 0 to 17 choose a system family name and style, code 18 loads a font file from the
        // app assets, and any other code yields null.
        switch(type){
            case 0:
                typeface = Typeface.create("sans-serif-black", Typeface.NORMAL);
                break;
            case 1:
                typeface = Typeface.create("sans-serif-black", Typeface.ITALIC);
                break;
            case 2:
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                break;
            case 3:
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
                break;
            case 4:
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
                break;
            case 5:
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
                break;
            case 6:
                typeface = Typeface.create("sans-serif-light", Typeface.ITALIC);
                break;
            case 7:
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                break;
            case 8:
                typeface = Typeface.create("sans-serif-medium", Typeface.ITALIC);
                break;
            case 9:
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                break;
            case 10:
                typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
                break;
            case 11:
                typeface = Typeface.create("sans-serif-thin", Typeface.ITALIC);
                break;
            case 12:
                typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
                break;
            case 13:
                typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC);
                break;
            case 14:
                typeface = Typeface.create("sans-serif-condensed", Typeface.ITALIC);
                break;
            case 15:
                typeface = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
                break;
            case 16:
                typeface = Typeface.create("sans-serif-condensed-light", Typeface.ITALIC);
                break;
            case 17:
                typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
                break;
            case 18:
                String fontPath = "fonts/AvenirLTStd-Book.otf";
                typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                break;
            default:
                    typeface = null;
                break;
        }
        return typeface;
    }
}
