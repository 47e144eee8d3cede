/*
 * Opens LoginActivity as soon as it is created and then finishes itself, without ever setting a
 * layout, so it leaves no screen behind.
 */
package net.garlevel.topsrelease;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.garlevel.topsrelease.Views.LoginActivity;

public class SplashActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LoginActivity.class));
        finish();


    }
}
