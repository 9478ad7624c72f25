/*
 * Wraps the remote album web service. Each call builds a request URL, signs its host-less path,
 * its query parameters and a fresh timestamp through JSONHelpers, and sends it with the account's
 * session token through HttpHelpers. The Context-taking overloads of create, edit and delete first
 * ensure a session through login. On an invalid-session error they clear the stored session time,
 * log in again and repeat the call once. Album listing fetches the user's folders and then each
 * folder's album feed, with SAX handlers turning every XML reply into a JSONArray. fromJSON and
 * fromContactJSON turn parsed entries into SmugAlbum maps, and the stored "authuser" value written
 * by login supplies the user id.
 */
package com.bravazo.shutterfolio.operations;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bravazo.shutterfolio.Constants;
import com.bravazo.shutterfolio.R;
import com.bravazo.shutterfolio.SDKHelper;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.exceptions.UserException;
import com.bravazo.shutterfolio.http.HttpHelpers;
import com.bravazo.shutterfolio.http.JSONHelpers;
import com.bravazo.shutterfolio.storage.Account;

import java.io.StringReader;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SmugAlbumOperations extends SmugBasicOperations
{
    /**
     * True only for the three local album ids, such as the "CONTACTS" album that getContactPhotos
     * builds. A missing id gives false, because the constant is the receiver of equals.
     */
    public static boolean isOtherAlbum(SmugAlbum album)
    {
        String id = (String) album.get("id");
        return "CONTACTS".equals(id) || "INTERESTINGNESS".equals(id) || "POSTS".equals(id);
    }

    public static void create(Context context, Account account, String title) throws UserException
    {
        try
        {
            // login may return a cached token without contacting the server, so the server can
            // still reject it as expired; that is why the catch below exists.
            SmugBasicOperations.login(context, account, null);

            create(account, SDKHelper.getSessionString(context, "authuser"), title);
        }
        catch (UserException e)
        {
            // Only an invalid-session error gets a retry, and only one. Clearing the stored
            // session time lets the following login fetch a fresh token instead of reusing the
            // cached one. A second failure propagates unchanged.
            if (e.getResourceText() == R.string.error_invalidsession)
            {
                SDKHelper.deleteSessionTime(context);

                SmugBasicOperations.login(context, account, null);

                create(account, SDKHelper.getSessionString(context, "authuser"), title);
            }
            else
                throw e;
        }
    }

    /**
     * Posts an Atom entry with the album category and the given title to the user's album
     * collection. The reply is only inspected for a captcha demand.
     */
    public static void create(Account account, String user, String title) throws UserException
    {
        StringBuffer data = new StringBuffer();
        data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        data.append("<entry xmlns=\"http://www.w3.org/2005/Atom\" >");
        data.append("<category term=\"album\" scheme=\"http://openfly.shutterfly.com/v1.0\" />");
        data.append("<title>" + HttpHelpers.forXML(title) + "</title>");
        data.append("</entry>");

        String url = "http://ws.shutterfly.com/userid/" + user + "/album";

        // The signed command must be exactly the path part of url. params stays empty because this
        // URL carries no query string.
        String command = "/userid/" + user + "/album";
        TreeMap<String, String> params = new TreeMap<String, String>();
        String timestamp = JSONHelpers.getTimeStamp();

        String signature = JSONHelpers.sign(command, params, timestamp);
        url = JSONHelpers.appendData(url, timestamp, signature);
        String response = HttpHelpers.getHTTPPostData(url, null, account.getSession(), data.toString(), false);

        // Throws CaptchaRequiredException when the reply asks for a captcha; any other reply is
        // discarded.
        checkCaptcha(response);
    }

    public static void edit(Context context, SmugMug smugMug, SmugAlbum album, String title) throws UserException
    {
        try
        {
            SmugBasicOperations.login(context, smugMug.getAccount(), null);

            edit(smugMug, album, title, true);
        }
        catch (UserException e)
        {
            if (e.getResourceText() == R.string.error_invalidsession)
            {
                SDKHelper.deleteSessionTime(context);

                SmugBasicOperations.login(context, smugMug.getAccount(), null);

                edit(smugMug, album, title, true);
            }
            else
                throw e;
        }
    }

    public static void edit(SmugMug smugMug, SmugAlbum album, String title, boolean relogin) throws UserException
    {
        StringBuffer data = new StringBuffer();
        data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        data.append("<entry xmlns=\"http://www.w3.org/2005/Atom\" >");
        data.append("<category term=\"album\" scheme=\"http://openfly.shutterfly.com/v1.0\" />");
        data.append("<title>" + HttpHelpers.forXML(title) + "</title>");
        data.append("</entry>");

        // The album must carry a "URL" entry, which fromJSON sets only when the parsed entry had
        // one; otherwise the substring below throws NullPointerException.
        String url = (String) album.get("URL");

        // The host prefix is removed by character count only, so the album URL must start with
        // exactly this prefix for the signed path to match the requested one.
        String command = url.substring("http://ws.shutterfly.com".length());
        TreeMap<String, String> params = new TreeMap<String, String>();
        String timestamp = JSONHelpers.getTimeStamp();

        String signature = JSONHelpers.sign(command, params, timestamp);
        url = JSONHelpers.appendData(url, timestamp, signature);

        HttpHelpers.getHTTPPostData(url, null, smugMug.getAccount().getSession(), data.toString(), false, true);
    }

    public static void delete(Context context, SmugMug smugMug, String session, SmugAlbum album) throws UserException
    {
        try
        {
            // Same session check and single invalid-session retry as the Context overload of
            // create.
            SmugBasicOperations.login(context, smugMug.getAccount(), null);

            delete(smugMug, smugMug.getAccount().getSession(), album, true);
        }
        catch (UserException e)
        {
            if (e.getResourceText() == R.string.error_invalidsession)
            {
                SDKHelper.deleteSessionTime(context);

                SmugBasicOperations.login(context, smugMug.getAccount(), null);

                delete(smugMug, smugMug.getAccount().getSession(), album, true);
            }
            else
                throw e;
        }
    }

    public static void delete(SmugMug smugMug, String session, SmugAlbum album, boolean relogin) throws UserException
    {
        // Same URL rules as edit: the album needs a "URL" entry that starts with the service host
        // prefix.
        String url = (String) album.get("URL");

        String command = url.substring("http://ws.shutterfly.com".length());
        TreeMap<String, String> params = new TreeMap<String, String>();
        String timestamp = JSONHelpers.getTimeStamp();

        String signature = JSONHelpers.sign(command, params, timestamp);
        url = JSONHelpers.appendData(url, timestamp, signature);

        String response = HttpHelpers.getHTTPGetData(smugMug, url, session, true);
        checkCaptcha(response);
    }

    /**
     * Lists albums in two levels. One signed request fetches the user's folders, then each folder
     * URL X is requested again as X + "/albumid", and every album entry found is appended in
     * folder order.
     */
    public static JSONArray get(Context context, SmugMug smugMug, String user) throws UserException
    {
        SmugBasicOperations.login(context, smugMug.getAccount(), null);

        SmugMug.log("SmugAlbumOperations.getAlbums() for user: \"" + user + "\"");
        // category-term=folder appears both in the URL and in params, because the signature covers
        // query parameters and the two must agree.
        String url = "http://ws.shutterfly.com/userid/" + user + "?category-term=folder";
        String command = "/userid/" + user;
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("category-term", "folder");
        String timestamp = JSONHelpers.getTimeStamp();

        String signature = JSONHelpers.sign(command, params, timestamp);
        url = JSONHelpers.appendData(url, timestamp, signature);
        SmugMug.log("SmugAlbumOperations.get() with url: " + url);

        String folders = HttpHelpers.getHTTPGetData(smugMug, url, smugMug.getAccount().getSession());

        // A reply containing "Error=" is treated as a service error. A null reply passes this
        // check and fails in parse, since StringReader rejects null, which surfaces as the same
        // error_json UserException.
        if ((folders != null) && folders.contains("Error="))
        {
            SmugMug.log("SmugAlbumOperations.getfolders() experienced error: " + folders);
            throw new UserException(R.string.error_json);
        }

        SmugMug.log("SmugAlbumOperations.getFolders(): " + folders);
        JSONArray albums = new JSONArray();

        JSONArray jfolders = parse(context, smugMug, folders);

        try
        {

            for (int i = 0; i < jfolders.length(); i++)
            {
                JSONObject folder = jfolders.getJSONObject(i);
                url = folder.getString("URL");
                url += "/albumid";
                command = url.substring("http://ws.shutterfly.com".length());
                timestamp = JSONHelpers.getTimeStamp();

                // A fresh empty map is signed because the albumid URL carries no query parameters.
                signature = JSONHelpers.sign(command, new TreeMap<String, String>(), timestamp);
                url = JSONHelpers.appendData(url, timestamp, signature);

                if (Constants.DEBUG_EMAIL)
                    SmugMug.log("Getting albums for " +url);
                
                String response = HttpHelpers.getHTTPGetData(smugMug, url, smugMug.getAccount().getSession());

                // Folder replies are not checked for "Error="; a parse failure throws
                // UserException and abandons the whole listing.
                JSONArray folderAlbums = parse(context, smugMug, response);
                for (int k = 0; k < folderAlbums.length(); k ++)
                    albums.put(folderAlbums.get(k));
            }
        }
        catch (JSONException e)
        {
            // A folder entry without "URL" ends the loop here, and the albums gathered so far are
            // still returned.
            SmugMug.log("", e);
        }

        return albums;
    }

    /**
     * Single-request listing of the user's album collection, without the folder step used by get.
     */
    public static JSONArray get_old(Context context, SmugMug smugMug, String user) throws UserException
    {
        SmugMug.log("SmugAlbumOperations.get() for user: \"" + user + "\"");
        String url = "http://ws.shutterfly.com/userid/" + user + "/album";
        String command = "/userid/" + user + "/album";
        TreeMap<String, String> params = new TreeMap<String, String>();
        String timestamp = JSONHelpers.getTimeStamp();

        String signature = JSONHelpers.sign(command, params, timestamp);
        url = JSONHelpers.appendData(url, timestamp, signature);
        SmugMug.log("SmugAlbumOperations.get() with url: " + url);

        String response = HttpHelpers.getHTTPGetData(smugMug, url, smugMug.getAccount().getSession());

        if ((response != null) && response.contains("Error="))
        {
            SmugMug.log("SmugAlbumOperations.get() experienced error: " + response);
            throw new UserException(R.string.error_json);
        }

        SmugMug.log("SmugAlbumOperations.get(): " + response);
        JSONArray albums = parse(context, smugMug, response);

        return albums;
    }
    
    public static String findFolder(Context c, SmugMug smugMug, String user,String friendly) throws UserException
    {
       return null;  
    }

    public static String getThumbnail(Context context, SmugMug smugMug, SmugAlbum album)
            throws UserException
    {
        // Returns null without any request when the album has no id, is already flagged under "tn"
        // plus its id, or has no URL.
        String albumid = (String) album.get("id");

        String url;
        String thumbnail;
        String key;
        if (albumid == null)
            return null;
        else if (album.get(key = "tn" + albumid) != null)
            return null;
        else if ((url = (String) album.get("URL")) == null)
            return null;
        else
        {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            int initialWidth = metrics.widthPixels;
            int initialHeight = metrics.heightPixels;

            // imgSize is the larger screen side, so the choice below does not depend on
            // orientation.
            int imgSize=initialWidth;
            if(initialHeight>initialWidth)
                imgSize=initialHeight;

            String command = url.substring("http://ws.shutterfly.com".length());
            String timestamp = JSONHelpers.getTimeStamp();

            TreeMap<String,String> params=new TreeMap<String,String>();
            // format=entry is put into the signed params and also appended to the URL by hand
            // after appendData, so the signature covers the same query that is sent.
            params.put("format","entry");

            String signature = JSONHelpers.sign(command, params, timestamp);
            url = JSONHelpers.appendData(url, timestamp, signature);
            url=url+"&format=entry";

            String albumEntry = HttpHelpers.getHTTPGetData(smugMug, url,
                    smugMug.getAccount().getSession());

            if ((albumEntry != null) && albumEntry.contains("Error="))
            {
                SmugMug.log("SmugAlbumOperations.get() experienced error: "
                        + albumEntry);
                throw new UserException(R.string.error_json);
            }

            // The thumbnail path is the text after "proctaserv/" up to the next double quote,
            // searched only after the "media:content" marker.
            int index=albumEntry.indexOf("media:content");
            if(index>0)
            {
                int start=albumEntry.indexOf("proctaserv/",index);
                int end=albumEntry.indexOf("\"",start);

                // The extracted path must be at least 36 characters long for the substring calls
                // below.
                thumbnail=albumEntry.substring(start+"proctaserv/".length(),end);

                // replace the size code at position 35 depending on the screen resolution
                String front=thumbnail.substring(0,35);
                // For example, a 720x1280 screen gives imgSize 1280, which is at least 1180, so
                // index 35 becomes "7"; an 480x800 screen gives 800 and so "8".
                if(imgSize>=1180)
                    front=front+"7";
                else
                    front=front+"8";
                front=front+thumbnail.substring(36);

                thumbnail="http://im1.shutterfly.com/proctaserv/"+front;
                return thumbnail;

            }
            else {
                // Flags albums whose entry has no media content, so later calls for the same album
                // map return null without another request.
                album.put(key, true);
                return null;
            }
        }
    }

    /**
     * Fetches shares the user has received that are of type album. The four ofq query pairs are
     * repeated in params so the signature matches the URL's query.
     */
    public static JSONArray getContacts(SmugMug smugMug, String user) throws UserException
    {
        SmugMug.log("SmugAlbumOperations.getContacts() for user: \"" + user + "\"");
        String url = "http://ws.shutterfly.com/userid/" + user + "/share?&ofq-qn.0=type&ofq-qv.0=received&ofq-qn.1=share&ofq-qv.1=album";
        String command = "/userid/" + user + "/share";
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("ofq-qn.0", "type");
        params.put("ofq-qv.0", "received");
        params.put("ofq-qn.1", "share");
        params.put("ofq-qv.1", "album");
        String timestamp = JSONHelpers.getTimeStamp();

        String signature = JSONHelpers.sign(command, params, timestamp);
        url = JSONHelpers.appendData(url, timestamp, signature);
        SmugMug.log("SmugAlbumOperations.get() with url: " + url);

        String response = HttpHelpers.getHTTPGetData(smugMug, url, smugMug.getAccount().getSession());

        if ((response != null) && response.contains("Error="))
        {
            SmugMug.log("SmugAlbumOperations.get() experienced error: " + response);
            throw new UserException(R.string.error_json);
        }

        SmugMug.log("SmugAlbumOperations.get(): " + response);
        // parseContacts never throws; an unparsable reply becomes an empty array.
        JSONArray albums = parseContacts(smugMug, response);

        return albums;
    }

    /**
     * Uses a different host and the command endpoint. Its reply is parsed with the same contact
     * handler as getContacts.
     */
    public static JSONArray getSharedSites(SmugMug smugMug) throws UserException
    {
        SmugMug.log("SmugAlbumOperations.getShareSites()");
        String url = "http://cmd.shutterfly.com//commands/ofly/getusersites?fields=Role,FirstSection";
        String command = "/commands/ofly/getusersites";
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("fields", "Role,FirstSection");
        String timestamp = JSONHelpers.getTimeStamp();

        String signature = JSONHelpers.sign(command, params, timestamp);
        url = JSONHelpers.appendData(url, timestamp, signature);
        SmugMug.log("SmugAlbumOperations.getShareSites() with url: " + url);

        String response = HttpHelpers.getHTTPGetData(smugMug, url, smugMug.getAccount().getSession());

        if ((response != null) && response.contains("Error="))
        {
            SmugMug.log("SmugAlbumOperations.getShareSites() experienced error: " + response);
            throw new UserException(R.string.error_json);
        }

        SmugMug.log("SmugAlbumOperations.getShareSites(): " + response);
        JSONArray albums = parseContacts(smugMug, response);

        return albums;
    }

    public static Object getImages(String session, int album, String key)
            throws UserException
    {
        return null;
    }

    public static SmugAlbum fromJSON(SmugMug smugMug, JSONObject albumData) throws UserException
    {
        try
        {
            SmugAlbum album = new SmugAlbum();

            // A missing id is replaced with the current time in milliseconds as text.
            if (albumData.has("id"))
            {
                album.put("id", albumData.getString("id"));
            }
            else
                album.put("id", String.valueOf(System.currentTimeMillis()));

            if (albumData.has("Title"))
            {
                album.put("Title", albumData.getString("Title"));
            }
            else
                album.put("Title", "No Title");

            if (albumData.has("LastUpdated"))
            {
                String updated = albumData.getString("LastUpdated");
                // LastUpdated is raised to Created when Created is greater. This uses plain string
                // comparison, which matches time order only when both values share a fixed-width
                // sortable format.
                if (albumData.has("Created"))
                {
                    String created = albumData.getString("Created");
                    if (updated.compareTo(created) < 0)
                        updated = created;
                }
                album.put("LastUpdated", updated);
            }

            if (albumData.has("URL"))
            {
                if (Constants.DEBUG_HTTP)
                    SmugMug.log("fromJSON: Setting album URL: " + albumData.getString("URL"));
                album.put("URL", albumData.getString("URL"));
            }
            else
            {
                // If the entry lacks "id" as well, this getString throws JSONException, which
                // becomes a UserException below.
                SmugMug.log("fromJSON: album does not have a URL: " + albumData.getString("id"));
            }

            return album;
        }
        catch (JSONException e)
        {
            SmugMug.log("JSONException", e);
            throw new UserException(R.string.error_json, e);
        }
    }

    /**
     * Any Throwable from setup or parsing, including a null response, is logged and rethrown as
     * UserException(error_json). The handler's m_albums is read only after the parse completes.
     */
    public static JSONArray parse(Context context, SmugMug smugMug, String response) throws UserException
    {
        JSONArray albums;
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true); // the handlers read local names, as Android's parser gives by default
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            // Called before setContentHandler and parse, so the feature settings apply to this
            // parse.
            disableExternalEntities(xr);
            AlbumHandler handler = new AlbumHandler(smugMug);
            xr.setContentHandler(handler);

            if (Constants.DEBUG_HTTP)
            {
                StringReader reader = new StringReader(response);

                char[] cb = new char[1024];
                while (reader.read(cb) != -1)
                {
                    System.out.println(cb);
                }
            }

            xr.parse(new InputSource(new StringReader(response)));
            albums = handler.m_albums;
        }
        catch (Throwable e)
        {
            SmugMug.log("", e);
            throw new UserException(R.string.error_json, e);
        }

        return albums;
    }

    /**
     * Copies only the fields present in the entry and sets "contact" to true. A missing id is
     * replaced with the current time in milliseconds as text, as in fromJSON.
     */
    public static SmugAlbum fromContactJSON(SmugMug smugMug, JSONObject albumData) throws UserException
    {
        try
        {
            SmugAlbum album = new SmugAlbum();

            if (albumData.has("id"))
            {
                album.put("id", albumData.getString("id"));
            }
            else
                album.put("id", String.valueOf(System.currentTimeMillis()));

            if (albumData.has("thumbnail"))
            {
                album.put("thumbnail", albumData.getString("thumbnail"));
            }

            if (albumData.has("name"))
            {
                album.put("name", albumData.getString("name"));
            }

            if (albumData.has("Date"))
            {
                album.put("Date", albumData.getString("Date"));
            }
            album.put("contact", true);

            return album;
        }
        catch (JSONException e)
        {
            SmugMug.log("JSONException", e);
            throw new UserException(R.string.error_json, e);
        }
    }

    /**
     * Same SAX setup as parse, but failures are logged and yield an empty array instead of an
     * exception.
     */
    public static JSONArray parseContacts(SmugMug smugMug, String response)
    {
        JSONArray contacts;
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true); // the handlers read local names, as Android's parser gives by default
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            disableExternalEntities(xr);
            ContactHandler handler = new ContactHandler(smugMug);
            xr.setContentHandler(handler);

            xr.parse(new InputSource(new StringReader(response)));
            contacts = handler.m_contacts;
        }
        catch (Throwable e)
        {
            SmugMug.log("", e);
            contacts = new JSONArray();
        }

        return contacts;
    }

    // turns off resolving of external entities where the parser supports it
    private static void disableExternalEntities(XMLReader xr)
    {
        // If the reader rejects the first feature, the second is not attempted. The SAXException
        // is only logged, and parsing goes on with the reader's defaults.
        try
        {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e)
        {
            SmugMug.log("", e);
        }
    }

    public static SmugAlbum getContactPhotos(Context context)
    {
        // Builds a local placeholder album with no URL. Its "CONTACTS" id is recognised by
        // isOtherAlbum, and getThumbnail returns null for it without a request. ImageCount is set
        // to -1.
        String title = context.getResources().getString(R.string.set_explorecontacts);
        SmugAlbum album = new SmugAlbum();
        album.put("id", "CONTACTS");
        album.put("ImageCount", -1);
        album.put("Title", title);

        return album;
    }
}
