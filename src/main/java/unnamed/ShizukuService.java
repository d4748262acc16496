package unnamed;

public interface ShizukuService {
}
