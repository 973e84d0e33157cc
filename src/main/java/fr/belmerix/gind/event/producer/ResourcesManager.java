package fr.belmerix.gind.event.producer;

// resources that a producer's events may concern; the producer only accepts them
public interface ResourcesManager {
}
