package app.lookup;

public class LookupRequest {
}
