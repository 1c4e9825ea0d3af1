/*
 * Holds one student's entry for a teacher's homework view. fromJson builds it from a server JSON
 * object, and it travels between screens as a Parcelable. fromJson fills every field except
 * sequence, which stays 0 until setSequence is called. The parcel carries all seven fields, so a
 * sequence set on one screen survives the trip to the next.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One student's record of a homework, as the teacher sees it. sequence holds the read-over flag.
 */
public class TeacherSHome implements Parcelable {
    private int studentId, state, type, sequence;
    private String homeworkInfoId, studentName, finishTime;

    /**
     * Reads the keys in the order written. A missing or mistyped key throws at that point, and the
     * trace is printed. The object is still returned, with that field and every later one left at
     * 0 or null.
     */
    public static TeacherSHome fromJson(JSONObject object) {
        TeacherSHome home = new TeacherSHome();
        try {
            home.studentId = object.getInt("studentId");
            home.homeworkInfoId = object.getString("homeworkInfoId");
            home.studentName = object.getString("studentName");
            home.finishTime = object.getString("finishTime");
            home.state = object.getInt("state");
            home.type = object.getInt("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return home;
    }

    public static final Creator<TeacherSHome> CREATOR = new Creator<TeacherSHome>() {
        @Override
        public TeacherSHome createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel writes: four ints (studentId, state, type,
            // sequence), then three strings. Changing the order on one side without the other
            // would put values into the wrong fields.
            TeacherSHome home = new TeacherSHome();
            home.studentId = in.readInt();
                        home.state = in.readInt();
            home.type = in.readInt();
            home.sequence = in.readInt();
            home.homeworkInfoId = in.readString();
            home.studentName = in.readString();
            home.finishTime = in.readString();
            return home;
        }

        @Override
        public TeacherSHome[] newArray(int size) {
            return new TeacherSHome[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(studentId);
                dest.writeInt(state);
        dest.writeInt(type);
        dest.writeInt(sequence);
        dest.writeString(homeworkInfoId);
        dest.writeString(studentName);
        dest.writeString(finishTime);
    }

    public int getStudentId() {
        return studentId;
    }

    public String getHomeworkInfoId() {
        return homeworkInfoId;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getFinishTime() {
        return finishTime;
    }
}
