package net.jalsavo.basekit;

//
// PlaceholderT
//
public final class PlaceholderT {
}
