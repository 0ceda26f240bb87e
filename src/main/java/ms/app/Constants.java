package ms.app;

/**
 * Implemented by every screen and by the parser; it holds no members.
 */
public interface Constants
{
}
