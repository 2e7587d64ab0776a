/*
 * A mutable pair of a server URL and a database alias that can be passed between Android
 * components as a Parcelable. The fields are public and also have getters and setters. isValid
 * checks only that the URL is non-empty and ignores the alias. The parcel constructor must read
 * the strings in the same order that writeToParcel writes them, URL then alias.
 */
package com.telvofen.time.core.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ServerData implements Parcelable {

	public String mUrl;
	public String mDbAlias;

	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public String getDbAlias() {
		return mDbAlias;
	}
	
	public void setDbAlias(String dbAlias) {
		mDbAlias = dbAlias;
	}
	
	public boolean isValid() {
		// android.text.TextUtils.isEmpty treats both null and a zero-length string as empty, so
		// either makes the data invalid.
		return !TextUtils.isEmpty(mUrl); 
	}
	
	public ServerData() {
		
	}
	
	protected ServerData(Parcel in) {
	    mUrl = in.readString();
        mDbAlias = in.readString();
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(mUrl);
	    dest.writeString(mDbAlias);
	}
	
	@Override
	public int describeContents() {
	    return 0;
	}

	public static final Creator<ServerData> CREATOR = new Creator<ServerData>() {
        @Override
        public ServerData createFromParcel(Parcel in) {
            return new ServerData(in);
        }

        @Override
        public ServerData[] newArray(int size) {
            return new ServerData[size];
        }
    };
}
