// Stand-in for the command library: the suggestions for one position; the stand-in host asks for none.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
