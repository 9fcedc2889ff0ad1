package net.jalsavo.basekit;

//
// PlaceholderQ
//
public final class PlaceholderQ {
}
