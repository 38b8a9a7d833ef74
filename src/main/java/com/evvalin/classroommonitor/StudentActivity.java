/*
 * Student screen that starts and stops the presence service and shows its status, client id and
 * device label. Live updates arrive as broadcasts from the service while the screen is started. On
 * start it also redraws from the status saved in preferences, so changes made while it was stopped
 * still show. Stopping a running session needs an unlock code, checked off the main thread through
 * CmApiClient. While student mode is on and not unlocked, Back moves the task to the background
 * instead of closing the screen.
 */
package com.evvalin.classroommonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class StudentActivity extends AppCompatActivity {

    private TextView deviceNameView;
    private TextView statusView;
    private TextView clientIdView;
    private Button startBtn;
    private Button stopBtn;
    /**
     * Stops repeated taps from stacking several unlock dialogs. It is cleared when the dialog is
     * cancelled or when a validation result comes back.
     */
    private boolean unlockDialogOpen;

    /**
     * Applies each status broadcast from the service. When the teacher-quit flag arrives with a
     * stopped status, the user is told, and finishAffinity closes this activity and those beneath
     * it in the task.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String status = intent.getStringExtra(StudentPresenceService.EXTRA_STATUS);
            String error = intent.getStringExtra(StudentPresenceService.EXTRA_ERROR);
            String clientId = intent.getStringExtra(StudentPresenceService.EXTRA_CLIENT_ID);
            boolean teacherQuit = intent.getBooleanExtra(StudentPresenceService.EXTRA_TEACHER_QUIT, false);
            updateUi(status, error, clientId);
            if (teacherQuit && "stopped".equals(status)) {
                Toast.makeText(StudentActivity.this, R.string.student_teacher_closed, Toast.LENGTH_LONG).show();
                finishAffinity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student);
        applyChrome();

        deviceNameView = findViewById(R.id.text_device_name);
        statusView = findViewById(R.id.text_status);
        clientIdView = findViewById(R.id.text_client_id);
        startBtn = findViewById(R.id.btn_start_presence);
        stopBtn = findViewById(R.id.btn_stop_presence);
        Button openTeacherBtn = findViewById(R.id.btn_open_teacher);

        deviceNameView.setText(CmPrefs.deviceLabel(this));
        // The label is stored and the id generated before the first refresh, so getClientId in
        // refreshFromPrefs finds an id.
        CmPrefs.setHostname(this, CmPrefs.deviceLabel(this));
        clientIdView.setText(CmPrefs.ensureClientId(this));
        refreshFromPrefs();

        startBtn.setOnClickListener(v -> {
            startPresence();
        });

        stopBtn.setOnClickListener(v -> {
            requestUnlockAndStop();
        });

        openTeacherBtn.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // While a session is running and not unlocked, Back hides the task instead of
                // finishing this screen.
                if (CmPrefs.isStudentEnabled(StudentActivity.this)
                        && !CmPrefs.isExitUnlocked(StudentActivity.this)) {
                    moveTaskToBack(true);
                } else {
                    // The callback disables itself before re-dispatching; otherwise the dispatcher
                    // would call it again instead of running the default Back handling.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    private void startPresence() {
        String name = CmPrefs.deviceLabel(this);
        deviceNameView.setText(name);
        CmPrefs.setHostname(this, name);
        CmPrefs.ensureClientId(this);
        // Each new session clears the unlock, so stopping it later asks for a fresh code.
        CmPrefs.setExitUnlocked(this, false);
        StudentPresenceService.start(this);
        statusView.setText(R.string.student_connecting);
        Toast.makeText(this, R.string.student_started, Toast.LENGTH_SHORT).show();
        refreshFromPrefs();
    }

    /**
     * Handles three cases. An already unlocked session is stopped directly, a screen with student
     * mode off just closes, and otherwise the unlock dialog opens with stop-after-unlock set.
     */
    private void requestUnlockAndStop() {
        if (CmPrefs.isExitUnlocked(this)) {
            StudentPresenceService.stop(this);
            Toast.makeText(this, R.string.student_stopped, Toast.LENGTH_SHORT).show();
            refreshFromPrefs();
            return;
        }
        if (!CmPrefs.isStudentEnabled(this)) {
            finish();
            return;
        }
        showUnlockDialog(true);
    }

    private void showUnlockDialog(boolean stopAfterUnlock) {
        if (unlockDialogOpen) return;
        unlockDialogOpen = true;
        final EditText codeInput = new EditText(this);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint(R.string.hint_unlock_code);
        codeInput.setTextColor(Color.parseColor("#F8FAFC"));
        codeInput.setHintTextColor(Color.parseColor("#64748B"));
        int pad = (int) (getResources().getDisplayMetrics().density * 16);
        codeInput.setPadding(pad, pad, pad, pad);

        // The positive button gets no listener here. One is attached in the show listener, so a
        // tap doesn't dismiss the dialog automatically, and an empty or rejected code leaves it
        // open for another try.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.unlock_dialog_title)
                .setMessage(R.string.unlock_dialog_message)
                .setView(codeInput)
                .setPositiveButton(R.string.btn_unlock_confirm, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    unlockDialogOpen = false;
                })
                .setOnCancelListener(d -> unlockDialogOpen = false)
                .create();

        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = codeInput.getText() != null ? codeInput.getText().toString().trim() : "";
            if (code.isEmpty()) {
                Toast.makeText(this, R.string.unlock_code_required, Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled while the check runs so repeated taps don't send the same code twice; a
            // failure turns it back on.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // Validation runs on a worker thread. Its result is posted back with runOnUiThread
            // because handling it updates views and shows toasts.
            new Thread(() -> {
                CmApiClient.Result r = CmApiClient.validateUnlock(CmPrefs.ensureClientId(this), code);
                runOnUiThread(() -> {
                    unlockDialogOpen = false;
                    if (r.ok) {
                        CmPrefs.setExitUnlocked(this, true);
                        Toast.makeText(this, R.string.unlock_success, Toast.LENGTH_LONG).show();
                        // After a rotation this screen is destroyed and its dialog went with it.
                        if (!isDestroyed()) dlg.dismiss();
                        // With stopAfterUnlock, the service is stopped right after the flag is
                        // saved, and the screen closes.
                        if (stopAfterUnlock) {
                            StudentPresenceService.stop(this);
                            Toast.makeText(this, R.string.student_stopped, Toast.LENGTH_SHORT).show();
                            refreshFromPrefs();
                            finish();
                        }
                    } else {
                        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        // Uses the message carried in the result, and falls back to the generic
                        // failure text when that message is null or empty.
                        String msg = r.message != null && !r.message.isEmpty() ? r.message : getString(R.string.unlock_failed);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }).start();
        }));
        dlg.show();
    }

    /**
     * Redraws from preferences, then sets the buttons from the saved student flag alone,
     * overriding what updateUi chose: Start is enabled only when the flag is off, and Stop only
     * when it is on.
     */
    private void refreshFromPrefs() {
        deviceNameView.setText(CmPrefs.deviceLabel(this));
        updateUi(
                CmPrefs.getLastStatus(this),
                CmPrefs.getLastError(this),
                CmPrefs.getClientId(this));
        boolean on = CmPrefs.isStudentEnabled(this);
        startBtn.setEnabled(!on);
        stopBtn.setEnabled(on);
    }

    private void updateUi(String status, String error, String clientId) {
        // A broadcast without an id leaves the shown id in place.
        if (clientId != null && !clientId.isEmpty()) {
            clientIdView.setText(clientId);
        }
        if (status == null) status = "";
        // Known codes map to fixed texts and colours: online; error, shown as the error text or a
        // fallback; and stopped or empty, both shown as idle. Any other status string is shown as
        // it is.
        if ("online".equals(status)) {
            statusView.setText(getString(R.string.student_status_online));
            statusView.setTextColor(Color.parseColor("#4ADE80"));
        } else if ("error".equals(status)) {
            String err = error != null && !error.isEmpty() ? error : getString(R.string.student_status_error);
            statusView.setText(err);
            statusView.setTextColor(Color.parseColor("#F87171"));
        } else if ("stopped".equals(status) || status.isEmpty()) {
            statusView.setText(R.string.student_status_idle);
            statusView.setTextColor(Color.parseColor("#94A3B8"));
        } else {
            statusView.setText(status);
            statusView.setTextColor(Color.parseColor("#E2E8F0"));
        }
        // Stop is enabled when student mode is on, or when the status is online or error even with
        // the flag off; a stopped status defers to the flag alone. For example, status error with
        // the flag off enables Stop, while status stopped with the flag off disables it.
        boolean running = CmPrefs.isStudentEnabled(this)
                || "online".equals(status) || "error".equals(status);
        startBtn.setEnabled(!CmPrefs.isStudentEnabled(this));
        stopBtn.setEnabled("stopped".equals(status) ? CmPrefs.isStudentEnabled(this) : running || CmPrefs.isStudentEnabled(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts reach the screen only while
        // it is visible; the refresh below picks up anything that changed in between.
        IntentFilter filter = new IntentFilter(StudentPresenceService.ACTION_STATUS);
        // From API 33 a runtime receiver must declare its export state; not exported limits it to
        // broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiModelHelper.registerReceiver(this, statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        refreshFromPrefs();
    }

    @Override
    protected void onStop() {
        // Any error from unregistering is ignored, so super.onStop() is always reached.
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {}
        super.onStop();
    }

    private void applyChrome() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().setStatusBarColor(Color.parseColor("#0B1220"));
        getWindow().setNavigationBarColor(Color.parseColor("#0B1220"));
        WindowInsetsControllerCompat insets =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insets != null) {
            insets.setAppearanceLightStatusBars(false);
            insets.setAppearanceLightNavigationBars(false);
        }
    }

}
