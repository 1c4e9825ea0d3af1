/*
 * Collects a teacher's ID-card number, checks its format and sends it, with userId and token, to
 * the server through an AsyncTask. The "jump" view and a "200" server status both end the screen
 * with RESULT_OK, which the calling screen treats as this step being done; a "200" also caches the
 * number under "card" in the "news" preferences.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JudgeIdentity_TeacherSchoolActivity extends Activity {

    /**
     * Accepts 18 characters, 17 digits then a digit or X/x, or exactly 15 digits; e.g.
     * "11111111111111111X" passes while a 16-digit string fails.
     */
    public static final String ID_CARD_PATTERN = "(^\\d{17}[\\dXx]$)|(^\\d{15}$)";
    private EditText idCardInput;
    private TextView submitButton;

    private int userId;
    private String token, idCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_judgeidentity_teacherschool);
        SharedPreferences preferences = getSharedPreferences("news", MODE_PRIVATE);
        userId = preferences.getInt("userId", 0);
        token = preferences.getString("token", "");
        initViews();
    }

    private void initViews() {
        idCardInput = (EditText) findViewById(R.id.idcard);
        submitButton = (TextView) findViewById(R.id.submits);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submits();
            }
        });
        findViewById(R.id.jump).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }


    public void submits() {
         // Trimmed before the check, so spaces around the number don't fail the pattern.
         idCard = idCardInput.getText().toString().trim();
        if (!isValidIdCard(idCard)) {
            Toast.makeText(this, "身份证格式错误", Toast.LENGTH_SHORT).show();
            return;
        }
        new SaveCardTask().execute(idCard);
    }

    /**
     * Pattern.matches requires the whole string to match, so extra characters before or after a
     * valid number are rejected.
     */
    public static boolean isValidIdCard(String enrollID) {

        return Pattern.matches(ID_CARD_PATTERN, enrollID);

    }

    private class SaveCardTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            // Runs the request off the main thread; onPostExecute then hands the response to
            // handleResult on the main thread.
            return requestSaveCard(params);
        }

        @Override
        protected void onPostExecute(String result) {

            handleResult(result);
        }

        protected String requestSaveCard(String... params) {
            String url = "/saveTeacherCard.html";
            Map<String, String> paramsMap = new HashMap<String, String>();

            paramsMap.put("userId", "" + userId);
            paramsMap.put("token", token);
            paramsMap.put("idCardNum", "" + params[0]);
            return HttpUtils.request(url, paramsMap);
        }

        protected void handleResult(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                Log.d("json,e_book", jsonObject.toString());

                // Status "0" shows the server's info text and stays; "200" shows it, sets
                // RESULT_OK and closes; any other status does nothing. Any exception, including an
                // empty or unparsable response, shows the network-error toast.
                String status = jsonObject.getString("status");
                if (status.equals("0")) {
                    Toast.makeText(JudgeIdentity_TeacherSchoolActivity.this,

                            (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    Toast.makeText(JudgeIdentity_TeacherSchoolActivity.this,

                            (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    // Runs after finish is called; finish only schedules the close, so this write
                    // still happens.
                    saveSharedPreference("card",idCard);

                }
            } catch (Exception ex) {
                Toast.makeText(JudgeIdentity_TeacherSchoolActivity.this,
                        "网络异常！", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * 保存信息
     *
     * @param key 键
     * @param value 值
     */
    public void saveSharedPreference(String key, String value) {
        SharedPreferences preferences = getSharedPreferences("news",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
