/**
 * A canvas that hands its paints and keys to a race.
 */
interface GameListener {
    void setGame(RaceScreen game);
}
