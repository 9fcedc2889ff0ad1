package net.jalsavo.basekit;

//
// PlaceholderW
//
public final class PlaceholderW {
}
