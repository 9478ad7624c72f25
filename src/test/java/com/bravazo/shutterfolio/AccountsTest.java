/*
 * Drives the sign-in and accounts screens through Robolectric, using the data the base class
 * serves. It covers signing in, a failed login, adding a second account and switching back,
 * logging in again, removing an account, and a password changed on the server. Each screen is
 * built from the intent the previous one started. Account state is checked in the default shared
 * preferences under currentUser and userAccounts.
 */
package com.bravazo.shutterfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.storage.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends ServiceTestBase {

	/** Opens the accounts screen and answers the row of the account at the position. */
	private static View row(AccountsActivity accounts, int position) {
		// Builds the row fresh, with no view to reuse, so its buttons act for that position.
		return accounts.getListAdapter().getView(position, null, accounts.getListView());
	}

	/**
	 * Goes from the add button through a completed login for bob and returns the intent the login
	 * screen started next, so the caller can open bob's album list.
	 */
	private static Intent addBob() {
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		accounts.findViewById(R.id.add).performClick();
		Intent login = shadowOf(accounts).getNextStartedActivity();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText)activity.findViewById(R.id.userid)).setText("bob@example.com");
		((EditText)activity.findViewById(R.id.password)).setText("hunter2");
		activity.findViewById(R.id.login).performClick();
		return nextStarted(activity);
	}

	@Test
	public void signInOpensTheAlbumList() {
		SelectAlbumActivity albums = openAlbums();
		assertEquals(3, albums.getListAdapter().getCount());
		assertEquals("Beach", ((SmugAlbum)albums.getListAdapter().getItem(0)).get("Title"));
	}

	@Test
	public void wrongPasswordShowsTheError() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText)login.findViewById(R.id.userid)).setText("ann@example.com");
		((EditText)login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.login).performClick();
		// the sign-in's progress cannot be dismissed
		assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
		// The login error's text is shown in a dialog and no screen is opened.
		assertEquals(login.getString(R.string.error_login), latestDialog().getContentView().getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void addAnAccountThenSwitchBack() {
		openAlbums();
		Intent next = addBob();
		assertEquals("bob@example.com", prefs().getString("currentUser", null));
		// Adding bob makes him current and leaves userAccounts holding just his address.
		assertEquals("bob@example.com", prefs().getString("userAccounts", null));
		SelectAlbumActivity bobs = Robolectric.buildActivity(SelectAlbumActivity.class, next).setup().get();
		waitFor("bob's albums", () -> bobs.getListAdapter() != null && bobs.getListAdapter().getCount() == 1);
		assertEquals("Garden", ((SmugAlbum)bobs.getListAdapter().getItem(0)).get("Title"));

		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		// Both accounts are listed, and ann is in row 0.
		assertEquals(2, accounts.getListAdapter().getCount());
		row(accounts, 0).findViewById(R.id.select).performClick();
		// Selecting an account clears currentUser before ann's album list opens with her 3 albums.
		assertFalse(prefs().contains("currentUser"));
		SelectAlbumActivity anns = Robolectric.buildActivity(SelectAlbumActivity.class, shadowOf(accounts).getNextStartedActivity()).setup().get();
		waitFor("ann's albums", () -> anns.getListAdapter() != null && anns.getListAdapter().getCount() == 3);
	}

	@Test
	public void logInAgainToTheActiveAccount() {
		openAlbums();
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		// Row 0 is ann, the active account; its login button opens the login screen with her
		// address filled in, and signing in again goes straight to the album list.
		row(accounts, 0).findViewById(R.id.login).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(accounts).getNextStartedActivity()).setup().get();
		assertEquals("ann@example.com", ((EditText)login.findViewById(R.id.userid)).getText().toString());
		login.findViewById(R.id.login).performClick();
		assertEquals(SelectAlbumActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void removeAnAccount() {
		openAlbums();
		addBob();
		// With currentUser cleared, bob in row 1 is removed after the confirm dialog, which leaves
		// one row and an empty userAccounts.
		prefs().edit().remove("currentUser").commit();
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		row(accounts, 1).findViewById(R.id.delete).performClick();
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("the account removed", () -> accounts.getListAdapter().getCount() == 1);
		assertEquals("", prefs().getString("userAccounts", ""));
	}

	@Test
	public void aChangedPasswordAsksForTheLoginAgain() throws Exception {
		SelectAlbumActivity albums = openAlbums();
		// Rewriting the accounts file and restarting makes ann's stored password fail, so the
		// refresh opens LoginActivity for ann's account.
		Files.writeString(new File(data, "accounts.txt").toPath(), "ann@example.com changed ann\n");
		restartServer();
		shadowOf(albums).clickMenuItem(R.id.refresh);
		Intent login = nextStarted(albums);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("ann@example.com", ((Account)login.getSerializableExtra("account")).getUser());
	}
}
