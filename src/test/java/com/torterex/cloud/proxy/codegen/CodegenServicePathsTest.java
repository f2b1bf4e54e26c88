/*
 * Builds each generated Retrofit service on a client lambda that records every request and answers
 * 200 with an empty JSON object, then calls the service methods one by one and checks the HTTP
 * method, the full URL and, for non-GET calls, that a body was sent. Requests are checked in the
 * order they were sent.
 */
package com.torterex.cloud.proxy.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedString;

/** The generated cloud interfaces put their ids into the path, and their deletes keep the body. */
@RunWith(RobolectricTestRunner.class)
public class CodegenServicePathsTest {
    /**
     * Filled by the client lambda and drained from the front by assertSent, so the checks must
     * follow the order of the calls.
     */
    private final List<Request> mRequests = new ArrayList<>();

    private <T> T create(Class<T> service) {
        return new RestAdapter.Builder().setEndpoint("http://cloud.test")
                .setClient(request -> {
                    mRequests.add(request);
                    // No network is used; every call sees a 200 response.
                    return new Response(request.getUrl(), 200, "OK", Collections.emptyList(), new TypedString("{}"));
                }).build().create(service);
    }

    private void assertSent(String method, String url) {
        // remove(0) throws IndexOutOfBoundsException when no request was recorded.
        Request request = mRequests.remove(0);
        assertEquals(method + " " + url, request.getMethod() + " " + request.getUrl());
        // DELETE counts too: its request body must reach the client.
        if (!method.equals("GET")) {
            assertNotNull(request.getBody());
        }
    }

    @Test
    public void idsFillTheirPlaceholdersAndDeletesCarryTheirBody() {
        DeveloperService developer = create(DeveloperService.class);
        // The first id fills the services segment and the second the endpoints segment: (3, 7)
        // gives /v1/services/3/endpoints/7.
        developer.updateEndpointsByIdByServicesService_id(3, 7, new DeveloperService.UpdateEndpointsByIdByServicesService_idRequest());
        assertSent("PUT", "http://cloud.test/v1/services/3/endpoints/7");
        developer.deleteEndpointsByIdByServicesService_id(3, 7, new DeveloperService.DeleteEndpointsByIdByServicesService_idRequest());
        assertSent("DELETE", "http://cloud.test/v1/services/3/endpoints/7");
        developer.createEndpointsByServicesService_id(3, new DeveloperService.CreateEndpointsByServicesService_idRequest());
        assertSent("POST", "http://cloud.test/v1/services/3/endpoints");
        developer.updateServicesById(3, new DeveloperService.UpdateServicesByIdRequest());
        assertSent("PUT", "http://cloud.test/v1/services/3");
        developer.deleteServicesByService_id(3, new DeveloperService.DeleteServicesByService_idRequest());
        assertSent("DELETE", "http://cloud.test/v1/services/3");

        DevicemanagerService devices = create(DevicemanagerService.class);
        // String ids go into the path as given, e.g. r1.
        devices.deleteDevice_registrationsByIdDevicesDevice_manager("r1", new DevicemanagerService.DeleteDevice_registrationsByIdDevicesDevice_managerRequest());
        assertSent("DELETE", "http://cloud.test/v1/device_manager/devices/device_registrations/r1");
        devices.createPhone_homeByDevicesDevice_idDevice_manager("d1", new DevicemanagerService.CreatePhone_homeByDevicesDevice_idDevice_managerRequest());
        assertSent("POST", "http://cloud.test/v1/device_manager/devices/d1/phone_home");
        devices.updateDevicesByCamera_identifierDevice_manager("c1", new DevicemanagerService.UpdateDevicesByCamera_identifierDevice_managerRequest());
        assertSent("PUT", "http://cloud.test/v1/device_manager/devices/c1");
        // The path is under /v1/live, not /v1/device_manager, though the method is on
        // DevicemanagerService.
        devices.deleteMomentsByIdLive_broadcastsLive(5, new DevicemanagerService.DeleteMomentsByIdLive_broadcastsLiveRequest());
        assertSent("DELETE", "http://cloud.test/v1/live/live_broadcasts/moments/5");
        devices.createLive_broadcast_ratingsByLive_broadcastsDevice_idLive("d1", new DevicemanagerService.CreateLive_broadcast_ratingsByLive_broadcastsDevice_idLiveRequest());
        assertSent("POST", "http://cloud.test/v1/live/live_broadcasts/d1/live_broadcast_ratings");

        // This path has no /v1 prefix.
        create(EventbusService.class).createPublishByChannel("uploads", new EventbusService.CreatePublishByChannelRequest());
        assertSent("POST", "http://cloud.test/publish/uploads");

        ActivitiesService activities = create(ActivitiesService.class);
        // like and m1 fill the action and medium id segments in that order.
        activities.createMedium_idActionActivities("like", "m1", new ActivitiesService.CreateMedium_idActionActivitiesRequest());
        assertSent("POST", "http://cloud.test/v1/activities/like/m1");
        activities.deleteMedium_idActionActivities("like", "m1", new ActivitiesService.DeleteMedium_idActionActivitiesRequest());
        assertSent("DELETE", "http://cloud.test/v1/activities/like/m1");
        // The other five arguments become query parameters in their declared order; a GET needs no
        // body.
        activities.getMedium_idActionActivities("like", "m1", "view", "u1", "medium", 1, 20);
        assertSent("GET", "http://cloud.test/v1/activities/like/m1?event=view&user_id=u1&target_type=medium&page=1&per_page=20");
    }
}
