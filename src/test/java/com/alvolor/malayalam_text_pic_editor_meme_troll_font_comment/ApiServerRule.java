package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment;

import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.stubs.server.ApiServer;

import java.io.File;

import org.junit.rules.ExternalResource;

/** Starts the API stand-in on a data folder (the seed data by default) and points the app's FbbApi roots at it. */
public class ApiServerRule extends ExternalResource {
    public final ApiServer server = new ApiServer();
    private final File data;

    public ApiServerRule() {
        this(new File("stubs/server-data"));
    }

    public ApiServerRule(File data) {
        this.data = data;
    }

    @Override
    protected void before() throws Throwable {
        // start returns the base URL. All four roots below are built from it, so every request the
        // app makes reaches this one server.
        String root = server.start(data);
        FbbApi.WEB_ROOT = root;
        FbbApi.WEB_API_ROOT = root + "/apiV1";
        FbbApi.WEB_API_ROOT_PLAIN_MEME = root + "/apiMpmbV1";
        FbbApi.ERP_TRIMMED_ROOT = root;
    }

    @Override
    protected void after() {
        server.stop();
        // back to the closed port, so a later test's start never reaches a new server on a reused port
        String closed = System.getProperty("fbb.api.root", "http://127.0.0.1:9");
        FbbApi.WEB_ROOT = closed;
        FbbApi.WEB_API_ROOT = closed + "/apiV1";
        FbbApi.WEB_API_ROOT_PLAIN_MEME = closed + "/apiMpmbV1";
        FbbApi.ERP_TRIMMED_ROOT = closed;
    }
}
