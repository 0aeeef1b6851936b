package DrabeRel.Singer;

/**
 * A singer as handed to the rotation's insert-point rule (RotationEngine.getRotationInsertPoint),
 * which puts every new singer at the end and so reads nothing from it.
 */
public class KaraokeSinger {
}
