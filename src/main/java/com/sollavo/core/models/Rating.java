/*
 * States of a like or dislike; ShowModel and SongModel store them by constant name in their JSON.
 */
package com.sollavo.core.models;

public enum Rating {
    IDLE, LIKE, UNLIKE, DISLIKE, UNDISLIKE
}
