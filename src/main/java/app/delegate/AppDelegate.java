package app.delegate;

import net.jalsavo.superapp.SuperAppDelegate;

public class AppDelegate extends SuperAppDelegate
{
}
