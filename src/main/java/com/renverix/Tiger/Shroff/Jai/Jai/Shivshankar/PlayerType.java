/*
 * The kinds of player; STREAM is the only one declared.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

enum PlayerType {
    STREAM
}
