/*
 * Parses one ranking row from JSON with fromJson into public fields.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of an evaluation ranking.
 */
public class StudentRank {
    public int rank, score;
    public String studentName;

    /**
     * Reads rank, studentName and score in order; a failure leaves later fields at 0 or null, and
     * the row is still returned.
     */
    public static StudentRank fromJson(JSONObject object) {
        StudentRank studentRank = new StudentRank();
        try {
            studentRank.rank = object.getInt("rank");
            studentRank.studentName = object.getString("studentName");
            studentRank.score = object.getInt("score");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return studentRank;
    }
}
