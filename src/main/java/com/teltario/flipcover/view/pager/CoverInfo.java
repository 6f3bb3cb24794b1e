/*
 * Describes one cover page entry: a tag that sets its identity in equals and lookups, display
 * fields, a shown flag, an optional child list and an extras Bundle, with subclasses supplying the
 * View through instantiate. Children are added or merged, found by tag, hidden with setChildShown
 * and filtered by getShowChilds. Static helpers look up installed packages, decode the scroll
 * flags and find entries in a list by tag.
 */
package com.teltario.flipcover.view.pager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.teltario.flipcover.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class CoverInfo {

    static final String TAG = CoverInfo.class.getName();
    
    public String tag;
    public String title;
    public int[] colors;
    public int scroll;
    public int inco;
    public long timeout;

    public boolean shown;
    private List<CoverInfo> childs;
    public Bundle data;

    {
        // Runs before either constructor body, so each instance starts shown, with scroll and
        // timeout zero and no children or data.
        shown = true;
        scroll = 0;
        timeout = 0;
        childs = null;
        data = null;
    }
    
    public abstract View instantiate(Context cxt);

    public CoverInfo() {
        tag = "TAG:" + hashCode();
    }

    public CoverInfo(String _tag) {
        tag = _tag;
        if (tag == null || tag.equals("")) {
            tag = "TAG:" + hashCode();
        }
    }

    public List<CoverInfo> getChilds() {
        return childs;
    }

    /**
     * Returns null when there are no children, otherwise a new list without entries whose shown
     * flag is false; the loop walks the original list so the copy can be changed during it.
     */
    public List<CoverInfo> getShowChilds() {
        List<CoverInfo> infos = null;
        if (childs != null && childs.size() > 0) {
            Log.d(TAG, "getChilds = " + toString() + ", childs = " + childs);
            infos = new ArrayList<CoverInfo>(childs);
            for (CoverInfo c : childs) {
                if (!c.shown) {
                    infos.remove(c);
                }
            }
        }
        return infos;
    }

    /**
     * Appends only entries not already present by tag-based equals; with no children yet, the
     * passed list object itself becomes the child list, so later additions land in the caller's
     * list.
     */
    public void combineChilds(List<CoverInfo> infos) {
        Log.d(TAG, "combineChilds = " + toString() + ", childs = " + childs + ", infos = " + infos);
        if (infos != null && infos.size() > 0) {
            if (childs != null && childs.size() > 0) {
                for (CoverInfo i : infos) {
                    if (childs.indexOf(i) < 0) {
                        childs.add(i);
                    }
                }
            } else {
                childs = infos;
            }
        } 
    }
    
    /**
     * The first bundle is kept as the data object itself; later ones are merged into it with
     * putAll, replacing values under equal keys.
     */
    public void combineData(Bundle bundle){
    	if(bundle != null){
    		if(this.data == null){
    	    	this.data = bundle;
        	}else{
        		this.data.putAll(bundle);
        	}
    	}
    }
    
    public void addChild(CoverInfo info){
    	if(info != null){
    		if(childs == null){
    			childs = new ArrayList<CoverInfo>();
    		}
    		childs.add(info);
    	}
    }
    
    public void setChildShown(String _tag, boolean shown) {
        Log.d(TAG, "setCoverInfoHidden = " + toString() + ", _tag = " + _tag + ", shown = " + shown);
        if (childs != null && childs.size() > 0) {
        	CoverInfo av = indexInfo(childs, _tag);
        	if(av != null) {
                av.shown = shown;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two entries are equal when their toString values, normally their tags, match, which the
        // indexOf lookups below rely on.
        return o != null && toString().equals(o.toString());
    }

    @Override
    public String toString() {
        return tag != null && !tag.equals("") ? tag : "TAG:" + hashCode();
    }

    /**
     * Pager.onAppScrollTypeChanged reads the scroll value back under "KEY_VALUE_INT".
     */
    public Bundle attrs(){
    	Bundle attr = new Bundle();
    	attr.putInt("KEY_VALUE_INT", scroll);
    	attr.putLong("KEY_VALUE_INT_1", timeout);
    	return attr;
    }
    
    public static boolean isScrollHorizontal(int scroll){
    	// True only when bit 0 is set and bit 4 is clear: 1 and 3 give true, while 0x11 masks to
    	// 0x11 and 0 masks to 0, both false.
    	return 1 == (scroll & 0x11);
    }
    
    public static boolean checkPackage(Context context, String pkg) {
        return getPackage(context, pkg) != null;
    }
    
    /**
     * Returns null when the package is not installed or the lookup throws any other exception.
     */
    public static PackageInfo getPackage(Context context, String pkg){
    	PackageInfo pi = null;
    	try {
            pi = context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch(Exception e){
        	
        }
    	
    	return pi;
    }

    public static int index(List<? extends CoverInfo> infos, String tag) {
        // Matching runs through List.indexOf with an AppView probe built from the tag; a null or
        // empty list gives -1.
        return infos != null && infos.size() > 0 ? infos.indexOf(new AppView(tag)) : -1;
    }

    public static CoverInfo indexInfo(List<? extends CoverInfo> infos, String tag) {
        CoverInfo info = null;
        if (infos != null && infos.size() > 0) {
            int index = infos.indexOf(new AppView(tag));
            if (index >= 0) {
                info = infos.get(index);
            }
        }
        return info;
    }

}
