package com.renratro.android.mobilerecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renratro.android.ama.service.http.AppFlowDownloadResponseHandler;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class FirstLaunchTest extends PhoneTestCase
{
    @Test
    public void firstLaunchWithoutServerShowsAuthenticationFailed()
    {
        server.stop();
        server = null;
        device.launch();
        assertEquals("http://127.0.0.1:8642/", prefs.getServerUrl());
        assertEquals(com.renratro.android.host.Device.NUMBER, prefs.getPhoneNumber());
        assertScreen("ErrorScreenActivity");
        assertEquals(app.getString(R.string.ERROR_AUTHENTICATION), text("textview_error_message"));
        device.click("button_ok");
        assertScreen("(home)");
    }

    @Test
    public void firstLaunchDownloadsTheFlowAndShowsItsFirstScreen()
    {
        device.launch();
        assertTrue(server.lines().get(0).startsWith("server: property-exchange-anonymous"));
        assertTrue(server.lines().get(1).startsWith("server: property-download"));
        assertScreen("ApplicationFlowActivity");
        assertEquals("Next", text("6004"));
    }

    @Test
    public void turningThePhoneDuringTheSplashStillOpensTheFlow()
    {
        device.onMain(() -> app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        device.rotate();
        assertScreen("ApplicationFlowActivity");
        device.back();
        assertScreen("(home)");
    }

    @Test
    public void flowWithValidResponsesOfAFormInputIsRead() throws Exception
    {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity("<asyncml><response><application-flow start-screen-id=\"0\">"
                + "<application-screen id=\"0\"><application-form id=\"1\"><application-input id=\"2\">"
                + "<valid-response>yes</valid-response></application-input></application-form>"
                + "</application-screen></application-flow></response></asyncml>"));
        assertEquals(1, new AppFlowDownloadResponseHandler().handleResponse(response).getScreens().size());
    }

    @Test
    public void flowDownloadErrorShowsTheServerMessage()
    {
        server.failNextFlowDownload("No setup flow for this phone");
        device.launch();
        assertEquals(printed(), "No setup flow for this phone", text("message"));
    }
}
