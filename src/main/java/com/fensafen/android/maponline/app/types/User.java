package com.fensafen.android.maponline.app.types;

/**
 * Base of ProfileUser; it holds nothing of its own.
 */
public class User {
}
