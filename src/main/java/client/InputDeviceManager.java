package client;

/**
 * The client's name for quaravik.InputDeviceManager, which does the work.
 */
public class InputDeviceManager extends quaravik.InputDeviceManager {
}
