/*
 * Shows a score as a row of icons. setScore splits the score into units of 125, 25 and 5 and
 * appends that many of three drawables, largest unit first.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gartebex.parent.jtjy_app_parent.R;

public class MyScoreView extends LinearLayout {

    private Context context;

    public MyScoreView(Context context) {
        super(context);
        this.context = context;
    }

    public MyScoreView(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;
    }

    public void setScore(int score) {


        // Units are taken greedily: 290 gives 2 of 125, then 40 gives 1 of 25, then 15 gives 3 of
        // 5; a remainder under 5 shows nothing, and a negative score shows no icons.
        int noeScore = score / 125;
        int twoScore = (score % 125) / 25;
        int threeScore = ((score % 125) % 25) / 5;

        // Existing children are not removed, so each call adds to what is already shown.
        for (int i = 0; i < noeScore; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.evaluate_score_noe);
            addView(imageView);
        }
        for (int i = 0; i < twoScore; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.evaluate_score_towe);
            addView(imageView);
        }
        for (int i = 0; i < threeScore; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.evaluate_score_three);
            addView(imageView);
        }
        Log.d("json", noeScore + "--" + twoScore + "---" + threeScore);
    }
}
