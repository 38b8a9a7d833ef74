/*
 * Start screen that sends the user to the teacher or student screen. On launch it restarts the
 * student presence service if student mode was left on. Before taking the student path, it asks
 * for notification permission where the platform requires it.
 */
package com.evvalin.classroommonitor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class ModeSelectActivity extends AppCompatActivity {

    /**
     * Set up as a field so the launcher is registered before the activity starts, as
     * registerForActivityResult requires. The user's answer is ignored.
     */
    private final ActivityResultLauncher<String> notifPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {});

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_select);
        applyChrome();

        ((TextView) findViewById(R.id.mode_subtitle)).setText(getString(R.string.mode_subtitle));

        Button btnTeacher = findViewById(R.id.btn_teacher);
        Button btnStudent = findViewById(R.id.btn_student);

        btnTeacher.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        btnStudent.setOnClickListener(v -> {
            // The prompt is launched without waiting for an answer, so the student screen opens
            // whatever the user chooses.
            maybeRequestNotifications();
            startActivity(new Intent(this, StudentActivity.class));
        });

        // Resume student presence if it was left enabled
        if (CmPrefs.isStudentEnabled(this)) {
            maybeRequestNotifications();
            StudentPresenceService.start(this);
        }
    }

    private void maybeRequestNotifications() {
        // Notification permission needs a runtime request only from API 33 on, and no prompt is
        // shown once it has been granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void applyChrome() {
        // Lays content out inside the system bars and turns off light-bar appearance, so bar icons
        // are drawn light over the dark bar colour set here.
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
