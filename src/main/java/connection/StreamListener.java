/*
 * Declares an empty class with no fields, constructors or methods.
 */
package connection;

public class StreamListener
{
}
