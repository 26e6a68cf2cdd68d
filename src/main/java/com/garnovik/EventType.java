package com.garnovik;

/**
 * Kinds of session events; the name (lower snake case) is what a session carries as the event
 * type.
 */
public enum EventType {
    device_battery,
    device_wifi_on,
    device_wifi_off,
    device_airplane_mode_on,
    device_airplane_mode_off,
    device_bluetooth_on,
    device_bluetooth_off,
    device_data_on,
    device_data_off,
    device_headphones_on,
    device_headphones_off,
    device_usb_on,
    device_usb_off,
    device_volume_down,
    device_volume_up,
    player_play,
    player_pause,
    player_speed,
    player_forward,
    player_backward,
    player_ad_injected,
    player_ad_done,
    player_track_shared,
    app_position_back,
    app_position_front,
    app_lock_screen,
    app_unlock_screen
}
