package com.alnenia.j5pro.logs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/** One log entry: its text, its time in ms and its level. */
public class LogItem implements Parcelable {
    private final String message;
    private final long logtime;
    private final AppLogManager.LogLevel logLevel;

    public LogItem(String message, long logtime, AppLogManager.LogLevel logLevel) {
        this.message = message;
        this.logtime = logtime;
        this.logLevel = logLevel;
    }

    private LogItem(Parcel in) {
        message = in.readString();
        logtime = in.readLong();
        logLevel = AppLogManager.LogLevel.values()[in.readInt()];
    }

    public String getString(Context context) {
        return message;
    }

    public long getLogtime() {
        return logtime;
    }

    public AppLogManager.LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeLong(logtime);
        dest.writeInt(logLevel.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
