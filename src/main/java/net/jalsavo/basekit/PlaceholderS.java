package net.jalsavo.basekit;

//
// PlaceholderS
//
public final class PlaceholderS {
}
