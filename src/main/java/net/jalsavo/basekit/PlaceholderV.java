package net.jalsavo.basekit;

//
// PlaceholderV
//
public final class PlaceholderV {
}
