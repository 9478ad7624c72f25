/*
 * Search form that collects tags and a scope, saves the scope in the "searchScope" preference, and
 * opens ThumbnailActivity with a SmugAlbum marked as a search. The account arrives as a
 * serializable intent extra and is passed on through the SmugMug instance. Through IProgress,
 * other code can hand in a progress dialog with setProgress; stopProgress dismisses it, and
 * onPause calls stopProgress so no dialog is left open once the activity pauses.
 */
package com.bravazo.shutterfolio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;

public class SearchActivity extends Activity implements IProgress {
    private SmugMug m_smugMug = null;
    private MaterialDialog m_progressDialog = null;
    /**
     * Search scope: 0 for all, 1 for me, 2 for contacts. The radio buttons set it, and onCreate
     * restores it from preferences.
     */
    private int m_scope = 0;

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        setContentView(R.layout.search);

        // The caller must supply the account extra; SmugMug.getInstance receives it together with
        // this activity.
        Account account = (Account) getIntent().getSerializableExtra("account");
        m_smugMug = SmugMug.getInstance(this, account);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        RadioButton rbAll = (RadioButton) findViewById(R.id.radio_all);
        rbAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchActivity.this.m_scope = 0;
            }
        });
        RadioButton rbMe = (RadioButton) findViewById(R.id.radio_me);
        rbMe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchActivity.this.m_scope = 1;
            }
        });
        RadioButton rbContacts = (RadioButton) findViewById(R.id.radio_contacts);
        rbContacts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchActivity.this.m_scope = 2;
            }
        });

        // A stored value outside 0 to 2 leaves every button unchecked, while m_scope keeps that
        // value.
        m_scope = prefs.getInt("searchScope", 0);
        if (m_scope == 0)
            rbAll.setChecked(true);
        else if (m_scope == 1)
            rbMe.setChecked(true);
        else if (m_scope == 2)
            rbContacts.setChecked(true);

        Button search = (Button) findViewById(R.id.searchButton);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The scope is saved on every tap, even when the search text is blank and nothing
                // is launched.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("searchScope", m_scope);
                SDKHelper.commit(edit);

                EditText et = (EditText) findViewById(R.id.search);
                if (!et.getText().toString().trim().equals("")) {
                    SmugAlbum album = new SmugAlbum();
                    album.put("tags", et.getText().toString().trim());
                    album.put("search", true);
                    album.put("scope", m_scope);
                    // The id combines the encoded text and the scope, so "red car" with scope 1
                    // becomes "SEARCHred%20car1", and each pair of text and scope gets its own id.
                    album.put("id", "SEARCH" + Uri.encode(et.getText().toString().trim()) + m_scope);

                    Intent intent = new Intent();
                    intent.setClass(SearchActivity.this, ThumbnailActivity.class);
                    intent.putExtra("account", m_smugMug.getAccount());
                    intent.putExtra("album", album);
                    startActivityForResult(intent, 202);
                }
            }
        });
    }

    @Override
    public void stopProgress() {
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even if dismiss throws, so a later call does nothing.
            m_progressDialog = null;
        }

    }

    @Override
    public void setProgress(MaterialDialog progress) {
        m_progressDialog = progress;
    }

    protected void onPause() {
        stopProgress();

        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }
}
