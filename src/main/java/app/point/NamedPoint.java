/*
 * Holds an immutable label with x and y float coordinates and makes it Parcelable, so the Parcel
 * constructor and CREATOR rebuild what writeToParcel wrote.
 */
package app.point;

import android.os.Parcel;
import android.os.Parcelable;

public final class NamedPoint implements Parcelable{
    public final String label;
    public final float xPos;
    public final float yPos;

    public NamedPoint(String label, float xPos, float yPos){
        this.label = label;
        this.xPos = xPos;
        this.yPos = yPos;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, label then x then y; changing one
     * order requires changing the other.
     */
    public NamedPoint(Parcel in) {
        label = in.readString();
        xPos = in.readFloat();
        yPos = in.readFloat();
    }

    public static final Creator<NamedPoint> CREATOR = new Creator<NamedPoint>() {
        @Override
        public NamedPoint createFromParcel(Parcel in) {
            return new NamedPoint(in);
        }

        @Override
        public NamedPoint[] newArray(int size) {
            return new NamedPoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(label);
        parcel.writeFloat(xPos);
        parcel.writeFloat(yPos);
    }
}
