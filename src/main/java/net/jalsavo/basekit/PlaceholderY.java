package net.jalsavo.basekit;

//
// PlaceholderY
//
public final class PlaceholderY {
}
