package com.elvora.device;

/**
 * Makers that the service tells apart; Unknown is any other.
 */
public enum Manufacturer {
    Unknown, Motorola, Vizio, LG
}
