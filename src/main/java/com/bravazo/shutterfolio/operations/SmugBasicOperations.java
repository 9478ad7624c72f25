/*
 * Handles the shared session. login either reuses a token cached through SDKHelper while its age
 * is under Constants.EXPIRE_SESSION, or posts the password in an Atom entry over HTTPS to the
 * user's auth endpoint. It then pulls the new token and user id out of the XML reply by plain
 * string search and stores both for later requests. processError and checkCaptcha turn error
 * markers in a reply body into exceptions, and SmugAlbumOperations extends this class to call them
 * after its own requests.
 */
package com.bravazo.shutterfolio.operations;

import android.content.Context;
import android.net.Uri;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.exceptions.CaptchaRequiredException;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.HttpHelpers;
import com.bravazo.shutterfolio.storage.Account;

import java.util.Date;

public class SmugBasicOperations
{
    public static String getURL()
    {
        return "http://api.smugmug.com/services/api/json/1.2.2/";
    }

    /**
     * synchronized on the class, so concurrent callers do not post auth requests or write the
     * stored session values at the same time. A caller that waited can then reuse the token the
     * first one stored.
     */
    public static synchronized void login(Context context, Account account, CaptchaRequiredException ce) throws UserException
    {
        // A non-null ce skips the cache and forces a fresh login. A null context skips both the
        // cache and the network request, leaving the account unchanged.
        if ((ce == null) && (context != null))
        {
            long time = SDKHelper.getSessionTime(context);
            // With stored time T, the cached token is reused while the current time is before T +
            // EXPIRE_SESSION.
            if (Constants.EXPIRE_SESSION + time > System.currentTimeMillis())
            {
                account.setSession(SDKHelper.getSessionString(context, "sessionkey"));
                SmugMug.log("reusing old session which won't expire until: "
                        + new Date(Constants.EXPIRE_SESSION + time));
                return;
            }
        }
        SmugMug.log("auth email: " + account.getUser().trim());
        
        if (context != null)
        {
            StringBuffer data = new StringBuffer();
            data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            data.append("<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:user=\"http://user.openfly.shutterfly.com/v1.0\">");
            data.append("<category term=\"user\" scheme=\"http://openfly.shutterfly.com/v1.0\" />");
            data.append("<user:password>" + HttpHelpers.forXML(account.getPassword()) + "</user:password>");
            data.append("</entry>");
    
            String url = "https://ws.shutterfly.com/user/" + Uri.encode(account.getUser().trim()) + "/auth";
            String login = HttpHelpers.getHTTPPostData(url, null, null, data.toString(), true);
    
            SmugMug.log("login response received");
    
            // Error replies throw here, before the body is scanned for a token.
            processError(login);
            String session = null;
            // The token is the text between the tags; if the closing tag is missing, the rest of
            // the reply is taken.
            int start = login.indexOf("<user:newAuthToken>");
            if (start != -1)
            {
                int end = login.indexOf("</user:newAuthToken>", start + 1);
                if (end != -1)
                    session = login.substring(start + "<user:newAuthToken>".length(), end);
                else
                    session = login.substring(start + "<user:newAuthToken>".length());
            }
    
            String userid = null;
            // Unlike the token, the user id is taken only when its closing tag is found.
            start = login.indexOf("<openfly:userid>");
            if (start != -1)
            {
                int end = login.indexOf("</openfly:userid>", start + 1);
                if (end != -1)
                    userid = login.substring(start + "<openfly:userid>".length(), end);
            }
    
            // Token and user id are stored independently. A reply with neither leaves the previous
            // session and stored time untouched and raises no exception.
            if (session != null)
            {
                account.setSession(session);
                // Stamping the time here starts the expiry window checked at the top of login.
                SDKHelper.setSessionTime(context);
                SDKHelper.setSessionString(context, "sessionkey", session);
                SmugMug.log("writing new session which won't expire until: " + new Date(System.currentTimeMillis() + Constants.EXPIRE_SESSION));
            }
            if (userid != null)
            {
                SDKHelper.setSessionString(context, "authuser", userid);
                SmugMug.log("writing new userid " + userid);
            }
        }
    }

    public static void logout(String session) throws UserException
    {
    }

    public static boolean ping()
    {
        return false;
    }

    public static void processError(String response) throws UserException
    {
        // The checks run in this order: NOT_FOUND maps to error_login, AccountDisabled to
        // error_invaliduser, and anything else to error_unexpected. Replies without
        // "openfly:error" pass.
        if (response.contains("openfly:error"))
        {
            if (response.indexOf("NOT_FOUND") != -1)
                throw new UserException(R.string.error_login);
            else if (response.indexOf("AccountDisabled") != -1)
                throw new UserException(R.string.error_invaliduser);
            else
                throw new UserException(R.string.error_unexpected);
        }
    }

    public static void checkCaptcha(String response) throws CaptchaRequiredException
    {
        if (response.indexOf("CaptchaRequired") != -1)
        {
            // The substring calls need the markers in this order: first '=', then "CaptchaUrl",
            // then "Error". For example, "CaptchaToken=abc;CaptchaUrl=xyz;Error=CaptchaRequired"
            // gives token "abc;" and url "xyz;", with the separators kept.
            int eindex = response.indexOf('=');
            int cindex = response.indexOf("CaptchaUrl");
            int sindex = response.indexOf("Error");
            String captchaToken = response.substring(eindex + 1, cindex);
            String captchaUrl = response.substring(cindex + "CaptchaUrl=".length(), sindex);
            SmugMug.log("CaptchaToken: " + captchaToken);
            SmugMug.log("Captcha Url: " + captchaUrl);
            throw new CaptchaRequiredException(captchaToken, captchaUrl);
        }
    }
}
