/*
 * Login screen. Login first checks that both fields are filled in, then tries the local
 * User.Login; on UserNotFound it falls back to an asynchronous UserBackOffice request whose JSON
 * reply decides the outcome. Each outcome logs a Firebase Analytics event with the username and a
 * result string. On success the user id is recorded on the application object, and Home opens with
 * userid and clientid while this activity finishes. A CursorIndexOutOfBoundsException from the
 * local lookup is shown as "user not found" without contacting the back office.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.mivifen.ceo.api.UserBackOffice;
import uk.co.mivifen.ceo.data.User;
import uk.co.mivifen.ceo.exceptions.UserNotFound;

public class Login extends Activity {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }


    /**
     Goes home if the Login is successful
     */
    private void Home(User user){
        // Only userid and clientid are passed on; Home and later screens build on this bundle.
        Intent i = new Intent(this, Home.class);
        Bundle data = new Bundle();
        data.putInt("userid", user.getCeoUserid());
        data.putInt("clientid", user.getClientid());
        i.putExtras(data);
        startActivity(i);
        finish();
    }

    /**
     * Attempts to login the user into the mobile app
     */
    public void Login(View view) throws ExecutionException, InterruptedException {

        EditText txt_username = (EditText)findViewById(R.id.username);
        EditText txt_password = (EditText)findViewById(R.id.password);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("fbtoken", MODE_PRIVATE);

        // The cast requires the application class to be PaymyPCN.
        PaymyPCN application = (PaymyPCN)view.getContext().getApplicationContext();

        // The checks run in order, so only the first empty field is reported and given focus.
        if(txt_username.getText().toString().isEmpty()){
            Toast toast = Toast.makeText(this, "Please enter your username", Toast.LENGTH_SHORT);
            toast.show();
            txt_username.requestFocus();
        } else if(txt_password.getText().toString().isEmpty()){
            Toast toast = Toast.makeText(this, "Please enter your password", Toast.LENGTH_SHORT);
            toast.show();
            txt_password.requestFocus();
        } else {
            try {
                // Local lookup; UserNotFound here triggers the remote path below.
                User user = User.Login(txt_username.getText().toString(), txt_password.getText().toString(), this);
                Bundle bundle = new Bundle();
                bundle.putString("User", txt_username.getText().toString());
                bundle.putString("login", "Success");

                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                application.setUserId(user.getCeoUserid());

                Home(user);


            } catch (UserNotFound userNotFound) {
                Toast.makeText(this, "Please wait, connecting to backoffice......", Toast.LENGTH_SHORT).show();

                // onPostExecute runs on the UI thread after the background request, so it can show
                // toasts and call Home directly; it reads the username and password from the
                // fields at that moment, not at submission.
                UserBackOffice asyncTask = new UserBackOffice() {
                    @Override
                    protected void onPostExecute(String response) {
                        // An empty reply is treated as a connection failure and shown as error
                        // 0x02 in the else branch.
                        if(!response.isEmpty()){

                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                // Both status and error must be present; a missing key throws
                                // JSONException, which is reported as connection error 0x01.
                                int status = jsonObj.getInt("status");
                                String error = jsonObj.getString("error");

                                // Only -1 and 1 are handled; any other status shows no message and
                                // logs no event.
                                if(status == -1){
                                    Toast.makeText(Login.this, "ERROR:" + error, Toast.LENGTH_LONG).show();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("User", txt_username.getText().toString());
                                    bundle.putString("login", "Failed (Remote)");

                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


                                } else if (status == 1){
                                    JSONObject jsonUserObj = jsonObj.getJSONObject("user");
                                    // Builds the user from the remote record; a null result is
                                    // reported as login failure 0x02.
                                    User user =  User.RemoteLogin(txt_username.getText().toString(), txt_password.getText().toString(), jsonUserObj, Login.this);

                                    if(user == null){
                                        Toast.makeText(Login.this, "Sorry unable to login you in, please try again (0x02)", Toast.LENGTH_LONG).show();
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("User", txt_username.getText().toString());
                                        bundle.putString("login", "Sucess (Remote)");

                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                        application.setUserId(user.getCeoUserid());
                                        Home(user);

                                    }

                                }


                            } catch (JSONException e) {
                                Toast.makeText(Login.this, "Sorry there is a connection error (0x01)", Toast.LENGTH_LONG).show();

                                Bundle bundle = new Bundle();
                                bundle.putString("User", txt_username.getText().toString());
                                bundle.putString("login", "Connection Error");

                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            }

                        } else {
                            Toast.makeText(Login.this, "Sorry there is a connection error (0x02)", Toast.LENGTH_LONG).show();
                            Bundle bundle = new Bundle();
                            bundle.putString("User", txt_username.getText().toString());
                            bundle.putString("login", "Connection Error");

                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        }
                    }
                };
                asyncTask.username = txt_username.getText().toString();
                asyncTask.password = txt_password.getText().toString();
                // All request fields are set before execute; clientid comes from string resources,
                // and fbToken comes from the fbtoken preferences, falling back to an empty string
                // when no token is saved.
                asyncTask.clientid = getResources().getString(R.string.clientid);
                asyncTask.fbToken = sharedPreferences.getString("token", "");
                asyncTask.execute();




            } catch (CursorIndexOutOfBoundsException e) {
                // Reached only from the local lookup; the remote request is not attempted in this
                // case.
                Toast.makeText(this, "User Not found", Toast.LENGTH_LONG).show();

                Bundle bundle = new Bundle();
                bundle.putString("User", txt_username.getText().toString());
                bundle.putString("login", "User not found");

                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


            }
        }




    }
}
