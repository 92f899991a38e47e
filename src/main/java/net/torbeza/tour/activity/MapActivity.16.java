package net.torbeza.tour.activity;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.VertexQueue;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {

    /********************************************************************************
     * Field
     ********************************************************************************/

    // Application 객체 전역 참조
    public Application application = null;

    // 버스역 레코드(20 Bytes 단위)
    private byte[] busStations = null;

    // 지하철 대중교통경로 결과(선택키 0)
    private Map<Integer, VertexQueue> publicPathResultAll = null;

    // 지하철 대중교통경로 결과(선택키 0 이외)
    private Map<Integer, VertexQueue> publicPathResultAllT = null;

    // 버스 대중교통경로 결과 정보: 버스 번호
    private String busStationTitle = "";

    // 버스 대중교통경로 결과 정보: 역[시작역] POI 인덱스
    private int busStartPoiIndex = -1;

    // 버스 대중교통경로 결과 정보: 역[끝역] POI 인덱스
    private int busEndPoiIndex = -1;

    // 버스 대중교통경로 결과 정보: POI [시작역] ID
    private String busStartPoiId = "";

    // 버스 대중교통경로 결과 정보: POI [끝역] ID
    private String busEndPoiId = "";

    // 버스 대중교통경로 결과 정보: 소요시간
    private int busDuration = 0;

    // 버스 대중교통경로 결과 정보: 버스[노선] 지도 인덱스
    private int busLineMapIndex = -1;

    // 버스 대중교통경로 결과 정보: 버스[노선] 인덱스
    private int busLineIndex = -1;

    // 지하철 대중교통경로 시작역 POI ID
    private String metroStartPoiId = "";

    // 지하철 대중교통경로 끝역 POI ID
    private String metroEndPoiId = "";

    /********************************************************************************
     * 지하철 대중교통경로 화면 호출
     * @param metroPublicPathSelectKey  결과 선택키(0: publicPathResultAll, 그 외: publicPathResultAllT)
     * @param computedIndex             지하철 대중교통경로 결과 인덱스
     ********************************************************************************/
    private void viewMetroPublicPath(int metroPublicPathSelectKey, int computedIndex) {

        // 지하철 대중교통경로 결과 적용
        VertexQueue vertexQueue1 = null;
        // Key 0 reads publicPathResultAll and any other key reads publicPathResultAllT. If
        // computedIndex is absent, vertexQueue1 stays null.
        if (0 == metroPublicPathSelectKey) {
            if (publicPathResultAll.containsKey(computedIndex)) {
                vertexQueue1 = publicPathResultAll.get(computedIndex);
            }
        } else {
            if (publicPathResultAllT.containsKey(computedIndex)) {
                vertexQueue1 = publicPathResultAllT.get(computedIndex);
            }
        }

        // A null result is stored as is, and the metro path screen is still started.
        application.setMetroResult(vertexQueue1);

        // 경로 화면 호출
        setLogState(false);
        startActivity(new Intent(this, MetroPublicPathActivity.class));

        // 액션 로그 기록
        application.action("920", metroStartPoiId + "," + metroEndPoiId, true);
    }

    /********************************************************************************
     * 버스 대중교통경로 화면 호출
     ********************************************************************************/
    private void viewBusPublicPath() {

        // 호출 역식별자(내부식별) 구하기
        // 위치 0 4 Bytes 정수 역식별자 ID
        // 위치 4 4 Bytes 정수 POI 인덱스 값
        int startStationId = 0, endStationId = 0;
        // Integer division skips any trailing bytes short of a full 20-byte record. The first
        // matching record wins. If nothing matches, startStationId stays 0 and "0" is passed on.
        for (int i = 0; i < busStations.length / 20; i++) {
            // wrap(array, offset, 20) starts the buffer at offset i * 20, so the two getInt calls
            // read bytes 0-3 (station ID) and 4-7 (POI index) of record i, both little-endian. For
            // example, record 2 is read at bytes 40 and 44.
            ByteBuffer buffer = ByteBuffer.wrap(busStations, i * 20, 20);
            int id = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            int poiIndex = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

            if (busStartPoiIndex == poiIndex) {
                startStationId = id;
                break;
            }
        }
        // This scan follows the same rules for the end station: the first match wins, and
        // endStationId stays 0 if no record matches.
        for (int i = 0; i < busStations.length / 20; i++) {
            ByteBuffer buffer = ByteBuffer.wrap(busStations, i * 20, 20);
            int id = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            int poiIndex = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

            if (busEndPoiIndex == poiIndex) {
                endStationId = id;
                break;
            }
        }

        // 경로 화면 호출
        setLogState(false);
        // Every value is passed twice: as a String extra (ints are converted with String.valueOf)
        // and through the matching application setLatest* setter.
        Intent busPublicPathActivity = new Intent(this, BusPublicPathActivity.class);
        busPublicPathActivity.putExtra("busNum", busStationTitle);
        application.setLatestBusStationTitle(busStationTitle);
        busPublicPathActivity.putExtra("startId", String.valueOf(startStationId));
        application.setLatestStartStationId(startStationId);
        busPublicPathActivity.putExtra("endId", String.valueOf(endStationId));
        application.setLatestEndStationId(endStationId);
        busPublicPathActivity.putExtra("mapIdx", String.valueOf(busLineMapIndex));
        application.setLatestBusLineMapIndex(busLineMapIndex);
        busPublicPathActivity.putExtra("busIdx", String.valueOf(busLineIndex));
        application.setLatestBusLineIndex(busLineIndex);
        busPublicPathActivity.putExtra("duration", String.valueOf(busDuration));
        application.setLatestBusDuration(busDuration);
        startActivity(busPublicPathActivity);

        // 액션 로그 기록
        application.action("921", busStartPoiId + "," + busEndPoiId, true);
    }

}
