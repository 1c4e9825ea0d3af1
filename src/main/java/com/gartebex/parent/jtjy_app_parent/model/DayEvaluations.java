/*
 * Groups the evaluations of one day. fromJson reads the day string, then turns each element of the
 * returnEvaluationPojos array into an Evaluation, keeping the array's order.
 */
package com.gartebex.parent.jtjy_app_parent.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayEvaluations {
    private String dayTime;

    public String getDayTime() {
        return dayTime;
    }

    public void setDayTime(String dayTime) {
        this.dayTime = dayTime;
    }

    public List<Evaluation> getEvaluations() {
        return evaluations;
    }

    public void setEvaluations(List<Evaluation> evaluations) {
        this.evaluations = evaluations;
    }

    private List<Evaluation> evaluations;


    /**
     * If dayTime or the array is missing, the exception is printed and evaluations stays null, so
     * getEvaluations can return null. An empty array gives an empty list.
     */
    public static DayEvaluations fromJson(JSONObject object) {
        DayEvaluations dayEvaluations = new DayEvaluations();

        try {
            dayEvaluations.setDayTime(object.getString("dayTime"));
            JSONArray evaluations = object.getJSONArray("returnEvaluationPojos");
            List<Evaluation> evaluationList=new ArrayList<Evaluation>();
            for (int i = 0; i < evaluations.length(); i++) {
                evaluationList.add(Evaluation.fromJson(evaluations.getJSONObject(i)));
            }

            // The list is set only after every element has been read, so a failure partway through
            // the array leaves evaluations null rather than partly filled.
            dayEvaluations.setEvaluations(evaluationList);

        } catch (JSONException e) {
            e.printStackTrace();
        }
                return dayEvaluations;
    }
}
