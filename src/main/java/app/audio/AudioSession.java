package app.audio;

public class AudioSession {
}
