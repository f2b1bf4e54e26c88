package com.torterex.smarty;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

import java.io.File;

/**
 * The start (README): starts the camera and cloud stand-ins on this machine, then runs the app in
 * Robolectric from the manifest's launcher entry (StartTest) and prints what the home screen shows.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        CameraStandIn camera = new CameraStandIn(CameraStandIn.Options.parse(args));
        camera.start();
        CloudStandIn cloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        cloud.start(8090);
        Result result = JUnitCore.runClasses(StartTest.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        camera.stop();
        cloud.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
