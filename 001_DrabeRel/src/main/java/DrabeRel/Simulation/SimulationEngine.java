package DrabeRel.Simulation;

/**
 * Main's handle on the simulation driver (Main.simulationEngine). The rotation simulation itself
 * runs from SimulationTest / RotationHarness; nothing is asked of this handle.
 */
public class SimulationEngine {
}
