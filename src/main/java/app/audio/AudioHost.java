package app.audio;

public interface AudioHost {
}
