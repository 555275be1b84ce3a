package soltavan;

public class StreamTransmitter
{
}
