package net.jalsavo.basekit;

//
// PlaceholderX
//
public final class PlaceholderX {
}
