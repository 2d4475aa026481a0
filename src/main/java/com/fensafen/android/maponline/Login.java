package com.fensafen.android.maponline;

/**
 * The portal's login page: Profile's screen, menu and bridge, whose loggedIn logs the user in
 * and closes the screen.
 */
public class Login extends Profile {

  /**
   * Only the page name differs from Profile; it selects the portal's login address.
   */
  @Override
  protected String portalPage() {
    return "login";
  }
}
