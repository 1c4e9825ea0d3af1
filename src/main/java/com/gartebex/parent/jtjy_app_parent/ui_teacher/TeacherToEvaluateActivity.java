/*
 * Lets a teacher write a comment and pick a score for one person, then posts both to the server.
 * The name, id, type and class name come from the intent. The score starts at 1 and changes only
 * when the picker dialog is confirmed. Submitting reads the trimmed text on the UI thread,
 * disables the button and starts SubmitEvaluateTask, which posts in the background and re-enables
 * the button when the reply arrives.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.WheelView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Evaluates one student or teacher (extras studentName, stuId, type, className) with a comment and
 * a score, as EvaluateFreeActivity does; its history is TeacherEvaluateFreeHistoryActivity.
 */
public class TeacherToEvaluateActivity extends Activity implements View.OnClickListener {
    /**
     * The picker offers these from 5 down to -5 with no 0, so a confirmed score is never 0.
     */
    private static final int[] SCORES = {5, 4, 3, 2, 1, -1, -2, -3, -4, -5};
    private EditText evaluateEditText;
    private TextView scoreText;
    private int selectedScore = 1;
    /**
     * Holds what the wheel currently points at. It is copied into selectedScore only when the
     * dialog is confirmed, so cancelling keeps the previous score.
     */
    private int pickedScore;
    private int stuId, type;
    private String studentName, evaluateContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_toevaluate);
        studentName = getIntent().getStringExtra("studentName");
        stuId = getIntent().getIntExtra("stuId", 0);
        type = getIntent().getIntExtra("type", 0);
        ((TextView) findViewById(R.id.student_name)).setText(studentName);
        ((TextView) findViewById(R.id.class_name)).setText(getIntent().getStringExtra("className"));
        evaluateEditText = (EditText) findViewById(R.id.evaluate_et);
        scoreText = (TextView) findViewById(R.id.evaluate_score);
        scoreText.setText(selectedScore + "分");
        for (int id : new int[]{R.id.go_back, R.id.history, R.id.evaluate_chose_score, R.id.to_evalaute}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.history:
                Intent intent = new Intent(this, TeacherEvaluateFreeHistoryActivity.class);
                intent.putExtra("studentName", studentName);
                intent.putExtra("stuId", stuId);
                intent.putExtra("type", type);
                startActivity(intent);
                break;
            case R.id.evaluate_chose_score:
                showScorePicker();
                break;
            case R.id.to_evalaute:
                evaluateContent = evaluateEditText.getText().toString().trim();
                // Blank or whitespace-only text is refused with a toast, and nothing is sent.
                if (evaluateContent.equals("")) {
                    Toast.makeText(this, "评论内容不完整", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled so a second tap cannot send a duplicate while the request runs;
                // onPostExecute enables it again.
                v.setEnabled(false);
                new SubmitEvaluateTask().execute();
                break;
        }
    }

    private void showScorePicker() {
        List<String> scores = new ArrayList<String>();
        for (int score : SCORES) {
            scores.add(score + "");
        }
        View view = getLayoutInflater().inflate(R.layout.chose_score_dialog, null);
        WheelView wheelView = (WheelView) view.findViewById(R.id.score_view);
        wheelView.setOffset(1);
        wheelView.setItems(scores);
        // The wheel starts at index 5, which is -1, and pickedScore is set to match. Confirming
        // without scrolling therefore gives -1, not the earlier score.
        wheelView.setSeletion(5);
        pickedScore = SCORES[5];
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // The item text is one of the SCORES strings, so it parses back to that exact int.
                pickedScore = Integer.parseInt(item);
            }
        });
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.trues).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedScore = pickedScore;
                scoreText.setText(selectedScore + "分");
                dialog.dismiss();
            }
        });
    }

    private class SubmitEvaluateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("userId", "" + sp.getInt("userId", 0));
            paramsMap.put("token", sp.getString("token", ""));
            // status is 1 for a positive score and 0 otherwise; for example, 3 sends 1 and -2
            // sends 0.
            paramsMap.put("status", "" + (selectedScore > 0 ? 1 : 0));
            paramsMap.put("studentId", "" + stuId);
            paramsMap.put("content", evaluateContent);
            paramsMap.put("score", "" + selectedScore);
            paramsMap.put("type", "" + type);
            return HttpUtils.request("/addEvaForStudent.html", paramsMap);
        }

        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.to_evalaute).setEnabled(true);
            // An empty reply from HttpUtils fails JSON parsing and shows the failure toast. Status
            // "0" or "200" shows the server's info text. Only "200" closes the screen, so after
            // "0" the user can edit and send again.
            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");
                if (status.equals("0") || status.equals("200")) {
                    Toast.makeText(TeacherToEvaluateActivity.this, json.getString("info"), Toast.LENGTH_SHORT).show();
                }
                if (status.equals("200")) {
                    finish();
                }
            } catch (Exception e) {
                Toast.makeText(TeacherToEvaluateActivity.this, "评价失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
