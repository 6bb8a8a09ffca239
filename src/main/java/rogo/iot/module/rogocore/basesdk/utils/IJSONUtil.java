package rogo.iot.module.rogocore.basesdk.utils;

/**
 * The SDK's JSON codec, as handed to the app.
 */
public interface IJSONUtil {
}
