/*
 * Manages the signed-in state of the smart-home service: sign-in variants, startup, sign-out, and
 * registering this app or its host device in the cloud. Each sign-in path runs IoTAuthHandler
 * first, then initAfterSignIn, which fetches user info, initializes the cloud controller and sets
 * serviceState; only then do callers set ready, and isSignedIn needs both. requestVerifiedConfig
 * and registerDevice get a cloud token and post a config built from it, the location and the
 * stored app keys. provideCredentials hands tokens and keys to cloud messages on request.
 */
package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;

public class SmartService extends BaseSmartService {

    private final String logTag = "RogoSmartService";
    /**
     * Set true by the sign-in paths, the startup sync check and startService; nothing in this
     * class resets it, so after sign-out isSignedIn turns false only through serviceState.
     */
    private boolean ready = false;
    private boolean pendingSync;
    private LocalDevHandler localDevHandler;

    /**
     * Gets a cloud token, then posts a request holding a config (token, location, auth and app
     * keys) under verifyId with expireIn 60, and returns the server's reply upper-cased. Token and
     * post errors go to callback with their HTTP code.
     */
    public void requestVerifiedConfig(String verifyId, RequestCallback<String> callback) {
        getCloudController().requestToken(new TokenCallback() {
            @Override
            protected void onToken(String token) {
                String locationId = SmartService.this.getLocationId();
                try {
                    JSONObject config = new JSONObject();
                    // The ordinal is the enum constant's position, so reordering RequestSource
                    // changes the number sent.
                    config.put("from", RequestSource.App.ordinal());
                    config.put("rogoApiKey", "default");
                    config.put("token", token);
                    config.put("locationId", locationId);
                    config.put("authApiKey", IoTAuthHandler.instance().getAuthApiKey());
                    // org.json drops a key whose value is null, so app keys or a partner id
                    // missing from prefs are left out of the config rather than sent as null.
                    config.put("appKey", AppPrefs.getInstance().getString("app_key", null));
                    config.put("appKey", AppPrefs.getInstance().getString("app_key", null));
                    config.put("appSecretKey", AppPrefs.getInstance().getString("app_key_secret", null));
                    config.put("partnerId", AppPrefs.getInstance().getString("app_partner_id", null));
                    JSONObject request = new JSONObject();
                    request.put("config", config);
                    request.put("verifyId", verifyId);
                    request.put("expireIn", 60);
                    SmartService.this.getCloudController().postConfig(new CloudConfigRequest(request.toString()) {
                        @Override
                        protected void onSuccess(String result) {
                            // Upper-casing applies to the whole reply string, e.g. a reply of ab12
                            // reaches the caller as AB12.
                            result = result.toUpperCase();
                            callback.onSuccess(result);

                        }

                        @Override
                        protected void onError(int httpCode, String message) {
                            callback.onFailure(httpCode, message);
                        }
                    });
                } catch (Exception e) {
                }
            }

            @Override
            protected void onError(int httpCode, String message) {
                callback.onFailure(httpCode, message);
            }
        });
    }

    /**
     * Like requestVerifiedConfig, but also sends this app's id hex as fromId, the optional device
     * label and group id, and expireIn 100, and returns the reply unchanged.
     */
    public void registerDevice(String verifyId, String label, String groupId, RequestCallback<String> callback) {
        getCloudController().requestToken(new TokenCallback() {
            @Override
            protected void onToken(String token) {
                String locationId = SmartService.this.getLocationId();
                try {
                    JSONObject config = new JSONObject();
                    config.put("from", RequestSource.App.ordinal());
                    config.put("fromId",SmartService.this.getAppIdHex());
                    config.put("rogoApiKey", "default");
                    config.put("token", token);
                    config.put("locationId", locationId);
                    config.put("authApiKey", IoTAuthHandler.instance().getAuthApiKey());
                    config.put("appKey", AppPrefs.getInstance().getString("app_key", null));
                    config.put("appSecretKey", AppPrefs.getInstance().getString("app_key_secret", null));
                    config.put("partnerId", AppPrefs.getInstance().getString("app_partner_id", null));
                    // A null label or groupId omits its key, so the config carries only what was
                    // given.
                    if(label != null)
                        config.put("deviceLabel", label);
                    if(groupId != null)
                        config.put("deviceGroupId", groupId);
                    JSONObject request = new JSONObject();
                    request.put("config", config);
                    request.put("verifyId", verifyId);
                    request.put("expireIn", 100);
                    SmartService.this.getCloudController().postConfig(new CloudConfigRequest(request.toString()) {
                        @Override
                        protected void onSuccess(String result) {
                            callback.onSuccess(result);

                        }

                        @Override
                        protected void onError(int httpCode, String message) {
                            callback.onFailure(httpCode, message);
                        }
                    });
                } catch (Exception e) {
                }
            }

            @Override
            protected void onError(int httpCode, String message) {
                callback.onFailure(httpCode, message);
            }
        });
    }


    /**
     * Signs in with an account through IoTAuthHandler, then runs initAfterSignIn; auth and init
     * failures pass through to callback with their codes.
     */
    public void signIn(String account, final AuthRequestCallback callback) {
        IoTAuthHandler.instance().signIn(account, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                initAfterSignIn(new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // false: the user info did not load and the service signs out
                        if (!result) {
                            callback.onFailure(-1, "init after sign in failed");
                            return;
                        }
                        // ready is set before startSync and the callback so isSignedIn is already
                        // true when the caller hears of success, because initAfterSignIn has set
                        // serviceState to 1.
                        ready = true;
                        startSync();
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int httpCode, String message) {
                        callback.onFailure(httpCode, message);
                    }
                });

            }

            @Override
            public void onFailure(int httpCode, String message) {
                callback.onFailure(httpCode, message);
            }
        });
    }


    /**
     * Same as signIn, but it uses explicit app keys and a partner id.
     */
    public void signInWithAppKeys(String appKey, String appSecretKey, String partnerId, String account, final AuthRequestCallback callback) {
        IoTAuthHandler.instance().signIn(appKey, appSecretKey, partnerId, account, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                initAfterSignIn(new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // As in signIn, false becomes failure -1 and no sync is started.
                        if (!result) {
                            callback.onFailure(-1, "init after sign in failed");
                            return;
                        }
                        ready = true;
                        startSync();
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int httpCode, String message) {
                        callback.onFailure(httpCode, message);
                    }
                });

            }

            @Override
            public void onFailure(int httpCode, String message) {
                callback.onFailure(httpCode, message);
            }
        });
    }


    /**
     * Updates the password or verifies the account, then initializes as after sign-in; unlike
     * signIn it sets ready without calling startSync.
     */
    public void updatePassword(String account, String password, final AuthRequestCallback callback) {
        IoTAuthHandler.instance().updatePasswordOrVerifyAccount(account, password, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                initAfterSignIn(new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        if (!result) {
                            callback.onFailure(-1, "init after sign in failed");
                            return;
                        }
                        ready = true;
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int httpCode, String message) {
                        callback.onFailure(httpCode, message);
                    }
                });
            }

            @Override
            public void onFailure(int httpCode, String message) {
                callback.onFailure(httpCode, message);
            }
        });
    }


    public void signInWithSharingCode(String sharingCode, String userName, final AuthRequestCallback callback) {
        // The lowercased code goes both to the ApiGetCloudCfg constructor and into the task's own
        // code field; a null sharingCode throws here before any task exists.
        final String code = sharingCode.toLowerCase();
        ILogR.D("RogoSmartService", "signInWithSharingUserCode ", Thread.currentThread().getName());
        // Nothing else is done with the task here; results reach callback only through the
        // SharingSignInTask chain.
        new SharingSignInTask(this, code, userName, callback, code);
    }


    /**
     * Moves to 1 when startup finds an authenticated user or cloud initialization succeeds, to 2
     * on unauthenticated startup or sign-out, and back to 0 when cloud initialization fails.
     */
    private int serviceState = 0;

    public int getServiceState() {
        //0 uninitialized
        //1 signed in
        //2 signed out
        return serviceState;
    }


    /**
     * If IoTAuthHandler already holds a session, restores it: marks signed in, opens the device
     * cache, checks sync and starts the host device; otherwise it reports a signed-out start.
     */
    @Override
    protected void onStartService() {
        ILogR.D(logTag, "onStartServiceWithCloudVersion");
        if (IoTAuthHandler.instance().isAuthenticated()) {
            IoTPlatform.logTracking("app:startService:authenticated");
            ILogR.D(logTag, "isAuthenticated true");
            serviceState = 1;
            DeviceCache.init();
            // A failed check runs the same path as a completed one with false, so startup always
            // subscribes, syncs and reports started even when the check fails.
            getCloudController().checkSync(new CloudController.SyncCallback() {
                @Override
                public void onSyncChecked(boolean isNeedSyncDataFromCloud) {
                    //always sync here
                    ILogR.D(logTag, "onCheckSyncCompleted from boot service and isNeedSyncDataFromCloud", isNeedSyncDataFromCloud);
                    subscribeToNotifications();
                    startSync();
                    // onDataLoaded fires before ready is set, so isSignedIn still returns false
                    // inside that listener call.
                    getServiceListener().onDataLoaded();
                    ready = true;
                    setSyncStatus(true);
                    getServiceListener().onStarted();
                }

                @Override
                public void onFailure(int httpCode, String message) {
                    ILogR.D(logTag, "checkSync failure", httpCode, message);
                    onSyncChecked(false);
                }
            }, true, false);
            // Runs right after checkSync is issued, without waiting for its callback.
            startHostDevice(true);
        } else {
            IoTPlatform.logTracking("app:startService:unauthenticated");
            serviceState = 2;
            setSyncStatus(false);
            getServiceListener().onStarted();
        }
    }

    /**
     * Skips subscription when SmartSdk has no notification handler.
     */
    private void subscribeToNotifications() {
        if (SmartSdk.notificationHandler() != null) {
            SmartSdk.notificationHandler().subcribeTopic(getCloudController().getNotificationTopic());
        }
    }


    @Override
    public void signOutInternal() {
        ILogR.D(logTag, "signOutInternal");
        // The signOut outcome is ignored; local state is reset on return regardless of what it
        // reports.
        IoTAuthHandler.instance().signOut(new AuthRequestCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int httpCode, String message) {

            }
        });
        // serviceState goes to 2 before the base reset, so isSignedIn is false from here on even
        // though ready stays true.
        serviceState = 2;
        super.signOutInternal();
        getCloudController().reset();
        // Keeps the DeviceCache database version in prefs after the controller reset.
        AppPrefs.getInstance().setInt("database_version", DeviceCache.getDatabaseVersion());


    }



    /**
     * Marks the service ready on entry; reports success once, when the app or the host device is set
     * up (a failed host device registration signs out).
     */
    void startService(String desc, String label, String groupId, String locationId, final SuccessStatusCallback callback) {
        ready = true;

        IoTServiceDevice device = getDeviceService();
        if (device != null) {
            ILogR.D(logTag, "hostDevice != null so start service as a device");
            ILogR.D(logTag, "getLocalDevSpecInfo", getJsonHelper().toJson(device.getDeviceSpecInfo()));
            String mac = device.getLocalDevMac();
            // Without a MAC the host device cannot be matched, so this reports success without
            // registering anything.
            if (mac == null) {
                ILogR.D(logTag, "hostDevice return mac address null, so skip action");
                callback.onSuccess();
                return;
            }

            //search by mac address
            Device hostDevice = DeviceCache.getInstance().getItem(Device.class, "mac", mac.toLowerCase());
            if (hostDevice == null) {
                //retry with the upper-case mac address
                hostDevice = DeviceCache.getInstance().getItem(Device.class, "mac", mac.toUpperCase());
            }


            // An existing record is updated only if it is in the requested location; a null
            // locationId or another location falls to the else branch, which adds a new device
            // record. E.g. a cached device in location A started for location B is added again,
            // not updated.
            if (hostDevice != null && hostDevice.getLocationId().equals(locationId)) {

                ILogR.D(logTag, "update device info for host device");
                // A null label keeps the cached device's label; desc and groupId are passed as
                // given.
                getCloudController().updateDevice(hostDevice.getUuid(), label != null ? label : hostDevice.getLabel(), desc, groupId, new DeviceAddCallback<Device>() {
                    @Override
                    public void onSuccess(Device result) {
                        ready = true;
                        callback.onSuccess();
                        setSyncStatus(true);
                        getServiceListener().onStartedAsDevice(result.getUuid());
                    }

                    @Override
                    public void onFailure(int httpCode, String message) {
                        ILogR.D(logTag, "checkLoadIoTDevice:onFailure1", httpCode, message);
                        callback.onFailure(httpCode, message);
                        // A failed update reports failure first and then signs out, so the caller
                        // sees the failure before serviceState becomes 2.
                        signOutInternal();
                    }
                });

            } else {
                // Builds the record from the host's spec info; a null locationId falls back to the
                // service's current location, and a null label or groupId keeps what the spec info
                // mapped.
                Device localDevice = DeviceMapper.fromSpecInfo(device.getDeviceSpecInfo());
                localDevice.setDesc(desc);
                if (locationId != null) {
                    localDevice.setLocationId(locationId);
                } else {
                    localDevice.setLocationId(SmartService.this.getLocationId());
                }
                if (label != null)
                    localDevice.setLabel(label);
                if (groupId != null)
                    localDevice.setGroupId(groupId);

                localDevice.setAppName(AppPrefs.getAppName());
                localDevice.setPackageName(AppPrefs.getPackageName());

                getCloudController().addDevice(localDevice, new DeviceAddCallback<Device>() {
                    @Override
                    public void onSuccess(Device result) {
                        ready = true;
                        callback.onSuccess();
                        setSyncStatus(true);
                        getServiceListener().onStartedAsDevice(result.getUuid());
                    }

                    @Override
                    public void onFailure(int httpCode, String message) {
                        ILogR.D(logTag, "checkLoadIoTDevice:onFailure2", httpCode, message);
                        callback.onFailure(httpCode, message);
                        signOutInternal();
                    }
                });
            }
        } else {
            ILogR.D(logTag, "hostDevice == null so start service as a application");
            callback.onSuccess();
        }
    }

    /**
     * Sets ApiConfig.endpoint from prefs before any request here. Reports true after user info
     * loads and the cloud controller initializes; a failed initialize is a failure with
     * serviceState 0.
     */
    public void initAfterSignIn(final RequestCallback<Boolean> callback) {
        ILogR.D(logTag, "initAfterSignIn");
        ApiConfig.endpoint = AppPrefs.getEndpoint();
        AppPrefs.fetchUserInfo(new RequestCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo result) {
                getCloudController().initialize(new SuccessStatusCallback() {
                    @Override
                    public void onSuccess() {
                        // serviceState becomes 1 here, but isSignedIn also needs ready, which each
                        // caller sets only on a true result.
                        serviceState = 1;
                        DeviceCache.init();


                        subscribeToNotifications();
                        callback.onSuccess(true);
                    }

                    @Override
                    public void onFailure(int httpCode, String message) {
                        ILogR.D(logTag, "onFailure3", httpCode, message);
                        serviceState = 0;
                        callback.onFailure(httpCode, message);
                    }
                });
            }

            @Override
            public void onFailure(int httpCode, String message) {
                // This is reported as a success with false rather than as a failure, and it signs
                // out. Each caller checks the value before treating it as signed in.
                callback.onSuccess(false);
                signOutInternal();
            }
        });

    }



    @Override
    public void provideCredentials(final CloudMessage message) {
        // Gets an access token for this app's id hex and passes it to the message together with
        // the stored app key and secret, the refresh token, and the user, device and app ids; a
        // token failure goes to message.onFailure.
        IoTAuthHandler.instance().getAccessToken(getAppIdHex(), new GetTokenCallback() {
            @Override
            public void onAccessToken(String accessToken, String refreshToken) {
                message.onCredentials(accessToken, AppPrefs.getAppKey(), AppPrefs.getAppSecretKey(), refreshToken, getUserId(), getDeviceId(), getAppIdHex());
            }

            @Override
            public void onGetTokenFailure(int code, String reason) {
                ILogR.D(logTag, "onGetTokenFailure", code, reason);
                message.onFailure(code, reason);
            }
        });

    }

    @Override
    public boolean isSignedIn() {
        // Both flags are needed: startup sets serviceState to 1 before the sync check but ready
        // only after it, so isSignedIn is false in between.
        return ready && serviceState == 1;
    }
}
