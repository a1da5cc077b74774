package app.audio;

public class AudioController {
}
