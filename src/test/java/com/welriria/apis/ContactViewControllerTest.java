package com.welriria.apis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import app.data.ContactsManager;
import app.data.LocationTracker;
import app.detail.ContactDetailFragment;
import app.detail.TableFragment;
import app.drawable.Ids;
import app.plist.Dictionary;
import app.plist.DictionaryText;
import app.plist.ObjectArray;
import app.plist.Value;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ContactViewControllerTest {
    IconViewController home;

    @Before
    public void openContactsOnAPhone() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");  // FileProvider keeps the first app's
        roots.setAccessible(true);                                      // folders in a static
        ((Map<?, ?>) roots.get(null)).clear();
        TappedApp.isNoTelephony = false;  // Robolectric's device has no telephony or GPS features
        TappedApp.hasGps = true;
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        int icon = 0;
        while (!((Dictionary)TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("ContactViewController"))
            icon++;
        ((ViewGroup)home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // rows take taps a second after the last
    }

    View row(String text) {
        TableFragment table = (TableFragment)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        ArrayList<View> found = new ArrayList<>();
        table.recyclerView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return table.recyclerView.findContainingItemView(found.get(0));
    }

    @Test
    public void aContactDialsAndItsDetailsOfferMail() {
        row("Guest Services").performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:802-555-0100", dial.getDataString());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        row("Guest Services").findViewById(Ids.cellImageAccessory).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer) instanceof ContactDetailFragment);
        row("guestservices@sugarbush.example").performClick();
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("guestservices@sugarbush.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void contactsUpdatedWhileTheListShowsAreListed() {
        Dictionary desk = new Dictionary();  // the feed now has a rental desk, tagged for the village
        desk.put("name", "Rental Desk");
        desk.put("number", "802-555-0199");
        Dictionary tags = new Dictionary();
        tags.put("village", true);
        desk.put("tags", tags);
        Dictionary group = new Dictionary();
        group.put("section", "Rentals");
        group.put("list", new ObjectArray(new ArrayList<Value>(Arrays.asList(desk))));
        Dictionary feed = new Dictionary();
        feed.put("contactGroups", new ObjectArray(new ArrayList<Value>(Arrays.asList(group))));
        ContactsManager.getInstance().contactsRoot = feed;
        ContactViewController list = (ContactViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        list.masterDictionary.put("tags", new ObjectArray(new ArrayList<Value>(Arrays.asList(new DictionaryText("village")))));

        TappedApp.sendNoteBroadcast(ContactsManager.CONTACTS_UPDATED_ACTION, -1);
        ContactsManager.getInstance().contactsRoot = null;
        shadowOf(getMainLooper()).idle();
        assertNotNull(row("Rental Desk"));
    }

    @Test
    public void contactsShownTogetherEachGetTheirOwnImage() throws Exception {
        HttpServer photos = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        photos.createContext("/", exchange -> {  // a square photo as wide as its name says
            int size = Integer.parseInt(exchange.getRequestURI().getPath().replaceAll("\\D", ""));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        photos.start();
        ObjectArray contacts = new ObjectArray(2);
        for (int size : new int[] {10, 20}) {
            Dictionary contact = new Dictionary();
            contact.put("name", "Instructor " + size);
            contact.put("imageUrl", "http://localhost:" + photos.getAddress().getPort() + "/" + size + ".png");
            contacts.items.add(contact);
        }
        home.showFragment(ContactDetailFragment.newInstance(contacts, new ArrayList<>(Arrays.asList("imageUrl")), Boolean.TRUE));
        shadowOf(getMainLooper()).idle();
        TableFragment detail = (TableFragment)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        ArrayList<Integer> widths = new ArrayList<>();
        for (int wait = 0; wait < 100 && !widths.equals(Arrays.asList(10, 20)); wait++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            widths.clear();
            for (int i = 0; i < detail.recyclerView.getChildCount(); i++) {
                ImageView image = detail.recyclerView.getChildAt(i).findViewById(Ids.cellImage);
                if (image != null)
                    widths.add(((BitmapDrawable)image.getDrawable()).getBitmap().getWidth());
            }
        }
        photos.stop(0);
        assertEquals(Arrays.asList(10, 20), widths);
    }

    Intent sendEmergencyFix(String button) {
        home.toolbar.getMenu().performIdentifierAction(Ids.menu_emergency, 0);
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.136);
        fix.setLongitude(-72.9);
        fix.setTime(System.currentTimeMillis());
        shadowOf(LocationTracker.getInstance().locationManager).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theEmergencyContactGetsAGpsFixBySmsOrByMailWithAKml() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the tracker is made once per process: its location manager may be an earlier test's
        shadowOf(LocationTracker.getInstance().locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent sms = sendEmergencyFix("Send Location by SMS\u2026");
        assertEquals("smsto:802-555-0199", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Latitude: 44.136000 Longitude -72.900000"));

        ContactsManager.getInstance().emergencyContact.remove("sms");  // a contact reached by e-mail only
        Intent mail = sendEmergencyFix("Email Location\u2026");
        assertEquals("patrol@sugarbush.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("EmergencyLocation.kml", attachment.getLastPathSegment());
        String kml = new String(Files.readAllBytes(new File(home.getCacheDir(), "EmergencyLocation.kml").toPath()), StandardCharsets.UTF_8);
        assertTrue(kml.contains("-72.900000,44.136000") && kml.endsWith("</kml>"));
    }

    @Test
    public void theMailedKmlKeepsDecimalPointsWhereTheLocaleWritesCommas() throws Exception {
        Dictionary emergency = ContactsManager.getInstance().findEmergencyContact();
        Value sms = emergency.map.remove("sms");  // a contact reached by e-mail only
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(44.136);
            fix.setLongitude(-72.9);
            home.onLocationChanged(fix);
        } finally {
            Locale.setDefault(locale);
            if (sms != null)
                emergency.put("sms", sms);
        }
        String kml = new String(Files.readAllBytes(new File(home.getCacheDir(), "EmergencyLocation.kml").toPath()), StandardCharsets.UTF_8);
        assertTrue(kml.contains("-72.900000,44.136000"));
    }
}
