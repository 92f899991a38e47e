package net.torbeza.tour.activity;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.torbeza.tour.R;
import net.torbeza.tour.adapter.MapPublicPathAdapter;
import net.torbeza.tour.application.Application;
import net.torbeza.tour.utility.DataRow;
import net.torbeza.tour.utility.DataTable;
import net.torbeza.tour.utility.Edge;
import net.torbeza.tour.utility.Utils;
import net.torbeza.tour.utility.VertexQueue;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * Map screen that builds public transport routes between a start and an end point. Metro routes
 * come from a graph search over packed byte tables. Bus routes are limited to one nearby line.
 * Results go into the shared DataTables read by the path list.
 */
public class MapActivity extends MapBaseActivity implements XmlRenderThemeMenuCallback, LocationListener, SensorEventListener {
  public Application application = null;
  private MapPublicPathAdapter mapPublicPathAdapter = null;
  private ListView lvPublicPath = null;
  private TextView tvPathTitle = null;
  private DataTable pois = null;
  private byte[] poiLocs = null;
  private byte[] busStations = null;
  private byte[] metroVertexes = null;
  private byte[] metroEdges = null;
  private byte[] busLines = null;
  private byte[] busSLs = null;
  private byte[] busStationDuration = null;
  private float startLat = 0;
  private float startLon = 0;
  private float endLat = 0;
  private float endLon = 0;
  private String startTitle = "";
  private String endTitle = "";
  private String startPoiId = "";
  private String endPoiId = "";
  private DataTable publicPath = null;
  private DataTable publicPathStarts = null;
  private DataTable publicPathEnds = null;
  private Map<Integer,VertexQueue> publicPathResultAll = null;
  private Map<Integer,VertexQueue> publicPathResultAllT = null;
  private DataTable publicPathBusStarts = null;
  private DataTable publicPathBusEnds = null;
  private DataTable publicPathBusResultAll = null;
  private Resources res = null;

  /**
   * Picks up to 3 metro stations near each end and runs two searches per pair. It keeps the
   * shortest, fewest-transfer and least-walk results, then adds bus routes, placing them before or
   * after the metro rows by cost. It returns early when the ends are too close or when nothing is
   * found.
   */
  private void loadPublicRouteView() {
    // 시작 위치와 끝 위치가 가까운 경우 경로를 검색하지 않는다.
    if (Utils.distFrom(startLat, startLon, endLat, endLon) < 1.0F) {
      // The path activity may already be gone, so it is checked before it is dismissed.
      if (application.getMapPathActivity() != null) {
        application.getMapPathActivity().dismissProgress();
        application.getMapPathActivity().toast(R.string.m0194);
      }
      changeViewToMapActivityDefault();
      return;
    }
    int metroWalkDuration;
    int metroBestCost;
    if (pois != null && pois.size() > 0) {
      DataTable pathStartPois = new DataTable();
      DataTable pathEndPois = new DataTable();
      boolean isNearStart = false;
      boolean isNearEnd = false;
      // POI 목록에서 시작 위치, 끝 위치로부터 0.5km 거리 안에 있는 역을 거리순으로 추출한다.
      for (int i = 0; i < pois.size(); i++) {
        // Stop 인 항목만 검사한다.
        if (pois.get(i).get(3).equals("9")) {
          // POI 테이블의 ITEM_INDEX 값으로부터 위치좌표를 추출한다.
          int vertex = -1;
          try {
            // A missing or non-numeric column 5 leaves vertex at -1, and the row is skipped.
            vertex = Integer.parseInt(pois.get(i).get(5));
          } catch (Exception ex) {
          }
          if (vertex > 0) {
            // Each poiLocs record is 16 bytes, and its first 8 are latitude then longitude as
            // little-endian floats. wrap() with an offset starts reading at that offset; for
            // example, vertex 3 reads bytes 48-55. vertex must be above 0, so record 0 is never
            // read.
            ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
            float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
            // 시작/끝 위치와의 거리를 추출한다.
            float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
            float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
            float distHomeStartF = Utils.distFrom(37.55114F, 126.99043F, startLat, startLon);
            float distHomeEndF = Utils.distFrom(37.55114F, 126.99043F, endLat, endLon);
            DataRow row1 = new DataRow();
            DataRow row2 = new DataRow();
            if (distStartF < 0.5F) {
              // Candidate row layout: [0] the pois row index, [1] distance as text, [2] "1" or "0"
              // from the 0.3 test on distHomeStartF, [3] the distance to the second fixed point
              // when [2] is "1", else "0". Columns 2 and 3 are read at 696-702.
              row1.add(String.valueOf(i));
              row1.add(String.valueOf(distStartF));
              if (distHomeStartF < 0.3F) {
                float distDtcStartF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                row1.add("1");
                row1.add(String.valueOf(distDtcStartF));
              } else {
                row1.add("0");
                row1.add("0");
              }
              // 0.05 or closer sets the flag that later trims this side to its single closest
              // station. The flag stays set across the wider passes.
              if (distStartF <= 0.05F) {
                isNearStart = true;
              }
              if (pathStartPois.size() != 0) {
                // 추가할 위치를 찾는다.
                boolean isAddStart = false;
                // This is a capped insertion sort on column 1. Only the first three slots are
                // compared, and a strictly closer row is inserted there. For example, [0.1, 0.2,
                // 0.3] plus 0.15 gives [0.1, 0.15, 0.2, 0.3]. The list may grow past 3, but later
                // loops stop at index 3. Equal distances go after existing rows.
                for (int j = 0; j < pathStartPois.size() && j != 3; j++) {
                  if (distStartF < Float.parseFloat(pathStartPois.get(j).get(1))) {
                    pathStartPois.add(j, row1);
                    isAddStart = true;
                    break;
                  }
                }
                // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                if (!isAddStart && pathStartPois.size() < 3) {
                  pathStartPois.add(row1);
                }
              } else {
                pathStartPois.add(row1);
              }
            }
            if (distEndF < 0.5F) {
              row2.add(String.valueOf(i));
              row2.add(String.valueOf(distEndF));
              if (distHomeEndF < 0.3F) {
                float distDtcEndF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                row2.add("1");
                row2.add(String.valueOf(distDtcEndF));
              } else {
                row2.add("0");
                row2.add("0");
              }
              if (distEndF <= 0.05F) {
                isNearEnd = true;
              }
              if (pathEndPois.size() != 0) {
                // 추가할 위치를 찾는다.
                boolean isAddEnd = false;
                for (int k = 0; k < pathEndPois.size() && k != 3; k++) {
                  if (distEndF < Float.parseFloat(pathEndPois.get(k).get(1))) {
                    pathEndPois.add(k, row2);
                    isAddEnd = true;
                    break;
                  }
                }
                // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                if (!isAddEnd && pathEndPois.size() < 3) {
                  pathEndPois.add(row2);
                }
              } else {
                pathEndPois.add(row2);
              }
            }
          }
        }
      }
      // 0.5km 거리 안에 있는 역이 없는 경우 1.0km 거리로 늘려서 조회한다.
      if (pathStartPois.size() == 0 || pathEndPois.size() == 0) {
        boolean isAddedStart = false;
        boolean isAddedEnd = false;
        for (int i = 0; i < pois.size(); i++) {
          // Stop 인 항목만 검사한다.
          if (pois.get(i).get(3).equals("9")) {
            // POI 테이블의 ITEM_INDEX 값으로부터 위치좌표를 추출한다.
            int vertex = -1;
            try {
              vertex = Integer.parseInt(pois.get(i).get(5));
            } catch (Exception ex) {
            }
            if (vertex > 0) {
              ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
              float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
              float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
              // 시작/끝 위치와의 거리를 추출한다.
              float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
              float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
              float distHomeStartF = Utils.distFrom(37.55114F, 126.99043F, startLat, startLon);
              float distHomeEndF = Utils.distFrom(37.55114F, 126.99043F, endLat, endLon);
              DataRow row1 = new DataRow();
              DataRow row2 = new DataRow();
              // Adds only to a side that was empty when this pass began. A side already filled at
              // 0.5 keeps those results. After the first add, isAddedStart lets further stations
              // at 1.0 join the same side.
              if (distStartF <= 1.0F && (isAddedStart || pathStartPois.size() == 0)) {
                row1.add(String.valueOf(i));
                row1.add(String.valueOf(distStartF));
                if (distHomeStartF < 0.3F) {
                  float distDtcStartF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                  row1.add("1");
                  row1.add(String.valueOf(distDtcStartF));
                } else {
                  row1.add("0");
                  row1.add("0");
                }
                if (distStartF <= 0.05F) {
                  isNearStart = true;
                }
                if (pathStartPois.size() != 0) {
                  // 추가할 위치를 찾는다.
                  boolean isAddStart = false;
                  for (int j = 0; j < pathStartPois.size() && j != 3; j++) {
                    if (distStartF < Float.parseFloat(pathStartPois.get(j).get(1))) {
                      pathStartPois.add(j, row1);
                      isAddStart = true;
                      break;
                    }
                  }
                  // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                  if (!isAddStart && pathStartPois.size() < 3) {
                    pathStartPois.add(row1);
                  }
                } else {
                  pathStartPois.add(row1);
                }
                isAddedStart = true;
              }
              if (distEndF <= 1.0F && (isAddedEnd || pathEndPois.size() == 0)) {
                row2.add(String.valueOf(i));
                row2.add(String.valueOf(distEndF));
                if (distHomeEndF < 0.3F) {
                  float distDtcEndF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                  row2.add("1");
                  row2.add(String.valueOf(distDtcEndF));
                } else {
                  row2.add("0");
                  row2.add("0");
                }
                if (distEndF <= 0.05F) {
                  isNearEnd = true;
                }
                if (pathEndPois.size() != 0) {
                  // 추가할 위치를 찾는다.
                  boolean isAddEnd = false;
                  for (int k = 0; k < pathEndPois.size() && k != 3; k++) {
                    if (distEndF < Float.parseFloat(pathEndPois.get(k).get(1))) {
                      pathEndPois.add(k, row2);
                      isAddEnd = true;
                      break;
                    }
                  }
                  // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                  if (!isAddEnd && pathEndPois.size() < 3) {
                    pathEndPois.add(row2);
                  }
                } else {
                  pathEndPois.add(row2);
                }
                isAddedEnd = true;
              }
            }
          }
        }
      }
      // 1.0km 거리 안에 있는 역이 없는 경우 2.0km 거리로 늘려서 조회한다.
      if (pathStartPois.size() == 0 || pathEndPois.size() == 0) {
        boolean isAddedStart = false;
        boolean isAddedEnd = false;
        for (int i = 0; i < pois.size(); i++) {
          // Stop 인 항목만 검사한다.
          if (pois.get(i).get(3).equals("9")) {
            // POI 테이블의 ITEM_INDEX 값으로부터 위치좌표를 추출한다.
            int vertex = -1;
            try {
              vertex = Integer.parseInt(pois.get(i).get(5));
            } catch (Exception ex) {
            }
            if (vertex > 0) {
              ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
              float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
              float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
              // 시작/끝 위치와의 거리를 추출한다.
              float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
              float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
              float distHomeStartF = Utils.distFrom(37.55114F, 126.99043F, startLat, startLon);
              float distHomeEndF = Utils.distFrom(37.55114F, 126.99043F, endLat, endLon);
              DataRow row1 = new DataRow();
              DataRow row2 = new DataRow();
              // Same rule at 2.0: only a side still empty after the 1.0 pass is filled.
              if (distStartF <= 2.0F && (isAddedStart || pathStartPois.size() == 0)) {
                row1.add(String.valueOf(i));
                row1.add(String.valueOf(distStartF));
                if (distHomeStartF < 0.3F) {
                  float distDtcStartF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                  row1.add("1");
                  row1.add(String.valueOf(distDtcStartF));
                } else {
                  row1.add("0");
                  row1.add("0");
                }
                if (distStartF <= 0.05F) {
                  isNearStart = true;
                }
                if (pathStartPois.size() != 0) {
                  // 추가할 위치를 찾는다.
                  boolean isAddStart = false;
                  for (int j = 0; j < pathStartPois.size() && j != 3; j++) {
                    if (distStartF < Float.parseFloat(pathStartPois.get(j).get(1))) {
                      pathStartPois.add(j, row1);
                      isAddStart = true;
                      break;
                    }
                  }
                  // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                  if (!isAddStart && pathStartPois.size() < 3) {
                    pathStartPois.add(row1);
                  }
                } else {
                  pathStartPois.add(row1);
                }
                isAddedStart = true;
              }
              if (distEndF <= 2.0F && (isAddedEnd || pathEndPois.size() == 0)) {
                row2.add(String.valueOf(i));
                row2.add(String.valueOf(distEndF));
                if (distHomeEndF < 0.3F) {
                  float distDtcEndF = Utils.distFrom(37.556454F, 126.98399F, lat, lon);
                  row2.add("1");
                  row2.add(String.valueOf(distDtcEndF));
                } else {
                  row2.add("0");
                  row2.add("0");
                }
                if (distEndF <= 0.05F) {
                  isNearEnd = true;
                }
                if (pathEndPois.size() != 0) {
                  // 추가할 위치를 찾는다.
                  boolean isAddEnd = false;
                  for (int k = 0; k < pathEndPois.size() && k != 3; k++) {
                    if (distEndF < Float.parseFloat(pathEndPois.get(k).get(1))) {
                      pathEndPois.add(k, row2);
                      isAddEnd = true;
                      break;
                    }
                  }
                  // 추가할 위치가 없는 경우 맨 마지막에 추가한다.
                  if (!isAddEnd && pathEndPois.size() < 3) {
                    pathEndPois.add(row2);
                  }
                } else {
                  pathEndPois.add(row2);
                }
                isAddedEnd = true;
              }
            }
          }
        }
      }
      // 아주 가까운 역이 있는 경우 가장 가까운 역만 남긴다.
      if (isNearStart) {
        for (int i = pathStartPois.size() - 1; i > 0; i--) {
          pathStartPois.remove(i);
        }
      }
      if (isNearEnd) {
        for (int i = pathEndPois.size() - 1; i > 0; i--) {
          pathEndPois.remove(i);
        }
      }
      // metroEdges records are 8 bytes: source vertex in bytes 0-1, target vertex in 2-3, cost in
      // 4-7, passed to byteToInt highest offset first. metroVertexes records are 4 bytes: a
      // little-endian short station value, then bytes 2 and 3.
      int maxMetroEdges = metroEdges.length / 8;
      int maxMetroVertexes = metroVertexes.length / 4;
      Map<Integer,VertexQueue> pathResultAll = new LinkedHashMap<Integer,VertexQueue>();
      Map<Integer,VertexQueue> pathResultAllT = new LinkedHashMap<Integer,VertexQueue>();
      // i and j stop at 3, so pathIdx = i * 3 + j stays in 0..8, matching the nine keys read at
      // 591. For example, i = 2 and j = 1 give key 7.
      for (int i = 0; i < pathStartPois.size() && i != 3; i++) {
        for (int j = 0; j < pathEndPois.size() && j != 3; j++) {
          // 초기 비용 값을 설정한다.
          Map<Integer,Edge> costMap = new LinkedHashMap<Integer,Edge>();
          VertexQueue vertexes = new VertexQueue();
          int startPoi = Integer.parseInt(pathStartPois.get(i).get(0));
          int sIdx = -1;
          // There is no break, so when several vertices share the station value, the highest index
          // becomes the source.
          for (int k = 0; k < maxMetroVertexes; k++) {
            if (startPoi == ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              sIdx = k;
            }
          }
          // This break leaves the j loop, so no pairs are computed for this start candidate. The
          // break at 426 likewise skips the remaining end candidates for this start.
          if (sIdx < 0) {
            break;
          }
          Edge sEdge = new Edge();
          sEdge.setIndex(sIdx);
          sEdge.setDistance(0);
          vertexes.add(sEdge);
          costMap.put(sIdx, sEdge);
          // A vertex is queued again whenever a cheaper cost reaches it at 409. costMap keeps the
          // latest Edge per vertex, and each Edge links to its predecessor through getEdge().
          while (vertexes.size() > 0) {
            Edge curEdge = vertexes.get(0);
            int curIdx = curEdge.getIndex();
            vertexes.remove(0);
            costMap.put(curIdx, curEdge);
            // A negative result skips the vertex. Otherwise only edges from e onward are visited,
            // and the loop at 392 stops at the first record with another source. All edges of one
            // source must therefore be contiguous, and e must be the first of them.
            int e = searchEdgeBIndex(curIdx, 0, maxMetroEdges - 1, metroEdges);
            if (e < 0) {
              continue;
            }
            for (; e < maxMetroEdges; e++) {
              int offset = e * 8;
              if (curIdx != byteToInt((byte) 0, (byte) 0, metroEdges[offset + 1], metroEdges[offset])) {
                break;
              }
              short curStation = ByteBuffer.wrap(metroVertexes, curIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              int nextIdx = byteToInt((byte) 0, (byte) 0, metroEdges[offset + 3], metroEdges[offset + 2]);
              int cost = byteToInt(metroEdges[offset + 7], metroEdges[offset + 6], metroEdges[offset + 5], metroEdges[offset + 4]);
              // A negative stored cost is replaced with 10 here and with 25 in the search at 506.
              // Those replacement values are the only difference between the two searches.
              if (cost < 0) {
                cost = 10;
              }
              int tempCost = curEdge.getDistance() + cost;
              short nextStation = ByteBuffer.wrap(metroVertexes, nextIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              // 출발역에서 같은 역의 다른 호선으로 가는 경우 비용을 더하지 않는다.
              if (curIdx == sEdge.getIndex() && curStation == nextStation) {
                tempCost = curEdge.getDistance();
              }
              if (!costMap.containsKey(nextIdx) || tempCost < costMap.get(nextIdx).getDistance()) {
                Edge endEdge = new Edge();
                endEdge.setIndex(nextIdx);
                endEdge.setDistance(tempCost);
                endEdge.setEdge(curEdge);
                vertexes.add(endEdge);
                costMap.put(nextIdx, endEdge);
              }
            }
          }
          int endPoi = Integer.parseInt(pathEndPois.get(j).get(0));
          int eIdx = -1;
          for (int k = 0; k < maxMetroVertexes; k++) {
            if (endPoi == ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              eIdx = k;
            }
          }
          if (eIdx < 0) {
            break;
          }
          Edge sEdgeHome = new Edge();
          // An unreached destination gets 9999, the same value used as "no result" in the
          // comparisons below, and no predecessor.
          if (costMap.containsKey(eIdx)) {
            sEdgeHome = costMap.get(eIdx);
          } else {
            sEdgeHome.setIndex(eIdx);
            sEdgeHome.setDistance(9999);
          }
          // 같은 역의 다른 정점 중에서 비용이 더 작은 정점을 선택한다.
          ByteBuffer buffer = ByteBuffer.wrap(metroVertexes, sEdgeHome.getIndex() * 4, 4);
          // Skips the 2-byte station value and tests byte 2. When it is positive, the cheapest
          // reached vertex with the same station value replaces the destination.
          buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
          if (buffer.order(ByteOrder.LITTLE_ENDIAN).get() > 0) {
            for (int k = 0; k < maxMetroVertexes; k++) {
              short id1 = ByteBuffer.wrap(metroVertexes, sEdgeHome.getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              short id2 = ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              if (costMap.containsKey(k) && id1 == id2 && costMap.get(k).getDistance() < sEdgeHome.getDistance()) {
                sEdgeHome = costMap.get(k);
              }
            }
          }
          VertexQueue pathQueue = new VertexQueue();
          // 점유 구간의 이동 순서대로 List로 변환한다.
          if (sEdgeHome.getEdge() != null && ByteBuffer.wrap(metroVertexes, sEdgeHome.getIndex() * 4, 4)
              .order(ByteOrder.LITTLE_ENDIAN).getShort() == ByteBuffer.wrap(metroVertexes,
              sEdgeHome.getEdge().getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
            sEdgeHome = sEdgeHome.getEdge();
          }
          // Walks the predecessor chain back toward the origin, so the queue runs from the
          // destination backward and index 0 holds the destination edge with the summed ride cost.
          // The origin edge has no predecessor, so this loop never adds it.
          while (sEdgeHome.getEdge() != null) {
            pathQueue.add(sEdgeHome);
            sEdgeHome = sEdgeHome.getEdge();
          }
          // Appends the origin only if its station differs from the last queued entry. A first hop
          // between two vertices of the same station therefore leaves no duplicate. A path of zero
          // or one entry always gets the origin appended.
          if (pathQueue.size() > 1) {
            if (ByteBuffer.wrap(metroVertexes, sEdgeHome.getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                .getShort() != ByteBuffer.wrap(metroVertexes, pathQueue.get(pathQueue.size() - 1).getIndex() * 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              pathQueue.add(sEdgeHome);
            }
          } else {
            pathQueue.add(sEdgeHome);
          }
          int pathIdx = i * 3 + j;
          pathResultAll.put(pathIdx, pathQueue);
          // 환승 가중치를 적용하여 경로를 다시 계산한다.
          Map<Integer,Edge> costMapT = new LinkedHashMap<Integer,Edge>();
          VertexQueue vertexesT = new VertexQueue();
          int startPoiT = Integer.parseInt(pathStartPois.get(i).get(0));
          int sIdxT = -1;
          for (int k = 0; k < maxMetroVertexes; k++) {
            if (startPoiT == ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              sIdxT = k;
            }
          }
          if (sIdxT < 0) {
            break;
          }
          Edge sEdgeT = new Edge();
          sEdgeT.setIndex(sIdxT);
          sEdgeT.setDistance(0);
          vertexesT.add(sEdgeT);
          costMapT.put(sIdxT, sEdgeT);
          while (vertexesT.size() > 0) {
            Edge curEdge = vertexesT.get(0);
            int curIdx = curEdge.getIndex();
            vertexesT.remove(0);
            costMapT.put(curEdge.getIndex(), curEdge);
            int e = searchEdgeBIndex(curIdx, 0, maxMetroEdges - 1, metroEdges);
            if (e < 0) {
              continue;
            }
            for (; e < maxMetroEdges; e++) {
              int offset = e * 8;
              if (curIdx != byteToInt((byte) 0, (byte) 0, metroEdges[offset + 1], metroEdges[offset])) {
                break;
              }
              short curStation = ByteBuffer.wrap(metroVertexes, curIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              int nextIdx = byteToInt((byte) 0, (byte) 0, metroEdges[offset + 3], metroEdges[offset + 2]);
              int cost = byteToInt(metroEdges[offset + 7], metroEdges[offset + 6], metroEdges[offset + 5], metroEdges[offset + 4]);
              if (cost < 0) {
                cost = 25;
              }
              int tempCost = curEdge.getDistance() + cost;
              short nextStation = ByteBuffer.wrap(metroVertexes, nextIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              // 출발역에서 같은 역의 다른 호선으로 가는 경우 비용을 더하지 않는다.
              if (curIdx == sEdgeT.getIndex() && curStation == nextStation) {
                tempCost = curEdge.getDistance();
              }
              if (!costMapT.containsKey(nextIdx) || tempCost < costMapT.get(nextIdx).getDistance()) {
                Edge endEdge = new Edge();
                endEdge.setIndex(nextIdx);
                endEdge.setDistance(tempCost);
                endEdge.setEdge(curEdge);
                vertexesT.add(endEdge);
                costMapT.put(nextIdx, endEdge);
              }
            }
          }
          int endPoiT = Integer.parseInt(pathEndPois.get(j).get(0));
          int eIdxT = -1;
          for (int k = 0; k < maxMetroVertexes; k++) {
            if (endPoiT == ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              eIdxT = k;
            }
          }
          if (eIdxT < 0) {
            break;
          }
          Edge sEdgeHomeT = new Edge();
          if (costMapT.containsKey(eIdxT)) {
            sEdgeHomeT = costMapT.get(eIdxT);
          } else {
            sEdgeHomeT.setIndex(eIdxT);
            sEdgeHomeT.setDistance(9999);
          }
          // 같은 역의 다른 정점 중에서 비용이 더 작은 정점을 선택한다.
          ByteBuffer bufferT = ByteBuffer.wrap(metroVertexes, sEdgeHomeT.getIndex() * 4, 4);
          // Skips the station value, then reads bytes 2 and 3 together as an unsigned 16-bit char.
          // The test passes when either byte is nonzero.
          bufferT.order(ByteOrder.LITTLE_ENDIAN).getShort();
          if (bufferT.order(ByteOrder.LITTLE_ENDIAN).getChar() > '\0') {
            for (int k = 0; k < maxMetroVertexes; k++) {
              short id1 = ByteBuffer.wrap(metroVertexes, sEdgeHomeT.getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              short id2 = ByteBuffer.wrap(metroVertexes, k * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
              if (costMapT.containsKey(k) && id1 == id2 && costMapT.get(k).getDistance() < sEdgeHomeT.getDistance()) {
                sEdgeHomeT = costMapT.get(k);
              }
            }
          }
          VertexQueue pathQueueT = new VertexQueue();
          // 점유 구간의 이동 순서대로 List로 변환한다.
          if (sEdgeHomeT.getEdge() != null && ByteBuffer.wrap(metroVertexes, sEdgeHomeT.getIndex() * 4, 4)
              .order(ByteOrder.LITTLE_ENDIAN).getShort() == ByteBuffer.wrap(metroVertexes,
              sEdgeHomeT.getEdge().getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort()) {
            sEdgeHomeT = sEdgeHomeT.getEdge();
          }
          while (sEdgeHomeT.getEdge() != null) {
            pathQueueT.add(sEdgeHomeT);
            sEdgeHomeT = sEdgeHomeT.getEdge();
          }
          if (pathQueueT.size() > 1) {
            if (ByteBuffer.wrap(metroVertexes, sEdgeHomeT.getIndex() * 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                .getShort() != ByteBuffer.wrap(metroVertexes, pathQueueT.get(pathQueueT.size() - 1).getIndex() * 4, 4)
                .order(ByteOrder.LITTLE_ENDIAN).getShort()) {
              pathQueueT.add(sEdgeHomeT);
            }
          } else {
            pathQueueT.add(sEdgeHomeT);
          }
          pathResultAllT.put(pathIdx, pathQueueT);
        }
      }
      int walkStart = 0;
      int walkEnd = 0;
      int minCost = 9999;
      int shortestPathIdx = -1;
      int shortestStartIdx = -1;
      int shortestEndIdx = -1;
      boolean isShortestT = false;
      int shortestWalk = 9999;
      int fastestCost = 9999;
      int minTransferCount = 9999;
      int minTransferCost = 9999;
      int fastestPathIdx = -1;
      boolean isFastestT = false;
      boolean isFewestTransferT = false;
      int fewestTransferPathIdx = -1;
      // Decodes each key back into candidate positions. For example, key 5 gives startIdx 1 and
      // endIdx 2. Keys that are absent, because of a break above, are skipped.
      for (int i = 0; i < 9; i++) {
        int startIdx = i / 3;
        int endIdx = i % 3;
        // key에 해당하는 데이터 행 인덱스가 존재하는 경우에
        if (pathResultAll.containsKey(i)) {
          double length = Double.parseDouble(pathStartPois.get(startIdx).get(1));
          double lengthEnd = Double.parseDouble(pathEndPois.get(endIdx).get(1));
          double time = publicDuration(length, 0);
          double timeEnd = publicDuration(lengthEnd, 0);
          VertexQueue pathQueue = pathResultAll.get(i);
          double walkTime = time + timeEnd;
          // Total cost is walking rounded up plus the destination edge's ride cost, added once at
          // j == 0. For example, walks of 3.2 and 4.5 give ceil(7.7) = 8, and a ride of 20 gives
          // 28.
          int totalCost = (int) Math.ceil(walkTime);
          int transferCount = 0;
          for (int j = 0; j < pathQueue.size(); j++) {
            if (j == 0) {
              totalCost += pathQueue.get(j).getDistance();
            }
            int currentStationIdx = pathQueue.get(j).getIndex();
            short currentStation = ByteBuffer.wrap(metroVertexes, currentStationIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
            // currentStation is used as a row index into pois, so every station value in
            // metroVertexes must be a valid pois row.
            Utils.fullTitle(pois.get(currentStation).get(1));
            if (j > 0) {
              // 이전 역과 같은 역이면 환승으로 센다.
              int prevStationIdx = pathQueue.get(j - 1).getIndex();
              // Two consecutive entries with the same station value count as one transfer.
              if (currentStation == ByteBuffer.wrap(metroVertexes, prevStationIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                  .getShort()) {
                transferCount++;
              }
            }
          }
          // Least walking wins, and equal walking is broken by lower total cost. Comparisons are
          // strict, so for the same key the second search replaces the first only when strictly
          // better.
          if (Math.ceil(walkTime) < shortestWalk || Math.ceil(walkTime) == shortestWalk && totalCost < fastestCost) {
            shortestWalk = (int) Math.ceil(walkTime);
            fastestCost = totalCost;
            fastestPathIdx = i;
            isFastestT = false;
          }
          if (transferCount < minTransferCount || transferCount == minTransferCount && totalCost < minTransferCost) {
            minTransferCost = totalCost;
            minTransferCount = transferCount;
            fewestTransferPathIdx = i;
            isFewestTransferT = false;
          }
          if (totalCost < minCost) {
            walkStart = (int) Math.ceil(time);
            walkEnd = (int) Math.ceil(timeEnd);
            minCost = totalCost;
            shortestEndIdx = endIdx;
            shortestStartIdx = startIdx;
            shortestPathIdx = i;
            isShortestT = false;
          }
        }
        if (pathResultAllT.containsKey(i)) {
          double length = Double.parseDouble(pathStartPois.get(startIdx).get(1));
          double lengthEnd = Double.parseDouble(pathEndPois.get(endIdx).get(1));
          double time = publicDuration(length, 0);
          double timeEnd = publicDuration(lengthEnd, 0);
          VertexQueue pathQueueT = pathResultAllT.get(i);
          double walkTime = time + timeEnd;
          int totalCost = (int) Math.ceil(walkTime);
          int transferCount = 0;
          for (int j = 0; j < pathQueueT.size(); j++) {
            if (j == 0) {
              totalCost += pathQueueT.get(j).getDistance();
            }
            int currentStationIdx = pathQueueT.get(j).getIndex();
            short currentStation = ByteBuffer.wrap(metroVertexes, currentStationIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN).getShort();
            Utils.fullTitle(pois.get(currentStation).get(1));
            if (j > 0) {
              // 이전 역과 같은 역이면 환승으로 센다.
              int prevStationIdx = pathQueueT.get(j - 1).getIndex();
              if (currentStation == ByteBuffer.wrap(metroVertexes, prevStationIdx * 4, 4).order(ByteOrder.LITTLE_ENDIAN)
                  .getShort()) {
                transferCount++;
              }
            }
          }
          // 환승 가중치를 비용에서 뺀다.
          int transferCost = totalCost - transferCount * 15;
          if (Math.ceil(walkTime) < shortestWalk || Math.ceil(walkTime) == shortestWalk && transferCost < fastestCost) {
            shortestWalk = (int) Math.ceil(walkTime);
            fastestCost = transferCost;
            fastestPathIdx = i;
            isFastestT = true;
          }
          if (transferCount < minTransferCount || transferCount == minTransferCount && transferCost < minTransferCost) {
            minTransferCost = transferCost;
            minTransferCount = transferCount;
            fewestTransferPathIdx = i;
            isFewestTransferT = true;
          }
          if (transferCost < minCost) {
            walkStart = (int) Math.ceil(time);
            walkEnd = (int) Math.ceil(timeEnd);
            minCost = transferCost;
            shortestPathIdx = i;
            shortestStartIdx = startIdx;
            shortestEndIdx = endIdx;
            isShortestT = true;
          }
        }
      }
      metroWalkDuration = walkStart + walkEnd;
      DataTable totalPathResult = new DataTable();
      // 최단 경로가 존재하는 경우에
      if (shortestPathIdx >= 0) {
        // Columns 2 and 3 of the chosen candidates feed an alternative cost. The start flag is
        // used if set, otherwise the end flag.
        int startFlag = Integer.parseInt(pathStartPois.get(shortestStartIdx).get(2));
        int endFlag = Integer.parseInt(pathEndPois.get(shortestEndIdx).get(2));
        if (startFlag == 1 || endFlag == 1) {
          float journeyStartDistance = Float.parseFloat(pathStartPois.get(shortestStartIdx).get(1));
          float journeyEndDistance = Float.parseFloat(pathEndPois.get(shortestEndIdx).get(1));
          float altStartDistance = Float.parseFloat(pathStartPois.get(shortestStartIdx).get(3));
          float altEndDistance = Float.parseFloat(pathEndPois.get(shortestEndIdx).get(3));
          double journeyStartTime = publicDuration(journeyStartDistance, 0);
          double journeyEndTime = publicDuration(journeyEndDistance, 0);
          double altStartTime = publicDuration(altStartDistance, 0);
          double altEndTime = publicDuration(altEndDistance, 0);
          // 대체 구간을 이용한 경우의 비용을 계산한다.
          if (startFlag == 1) {
            // The alternative swaps one walk for the column-3 distance and adds 15. For example,
            // minCost 40, walk 10 and alternative walk 3 give 40 - 10 + 3 + 15 = 48. That is not
            // below 40, so the type 0 row goes first.
            metroBestCost = minCost - (int) Math.ceil(journeyStartTime) + (int) Math.ceil(altStartTime) + 15;
          } else if (endFlag == 1) {
            metroBestCost = minCost - (int) Math.ceil(journeyEndTime) + (int) Math.ceil(altEndTime) + 15;
          } else {
            metroBestCost = minCost;
          }
          // Both the type 0 and type 6 rows are added when a flag is set, and the cheaper one goes
          // first. Each result row is [key into the result maps, type, 1 if from the second
          // search].
          if (metroBestCost < minCost) {
            metroWalkDuration = (int) Math.ceil(journeyStartTime) + (int) Math.ceil(journeyEndTime);
            DataRow row = new DataRow();
            row.add(String.valueOf(shortestPathIdx));
            row.add(String.valueOf(6));
            row.add(String.valueOf(isShortestT ? 1 : 0));
            totalPathResult.add(row);
            DataRow row1 = new DataRow();
            row1.add(String.valueOf(shortestPathIdx));
            row1.add(String.valueOf(0));
            row1.add(String.valueOf(isShortestT ? 1 : 0));
            totalPathResult.add(row1);
          } else {
            DataRow row = new DataRow();
            row.add(String.valueOf(shortestPathIdx));
            row.add(String.valueOf(0));
            row.add(String.valueOf(isShortestT ? 1 : 0));
            totalPathResult.add(row);
            DataRow row1 = new DataRow();
            row1.add(String.valueOf(shortestPathIdx));
            row1.add(String.valueOf(6));
            row1.add(String.valueOf(isShortestT ? 1 : 0));
            totalPathResult.add(row1);
            metroBestCost = minCost;
          }
        } else {
          DataRow row = new DataRow();
          row.add(String.valueOf(shortestPathIdx));
          row.add(String.valueOf(0));
          row.add(String.valueOf(isShortestT ? 1 : 0));
          totalPathResult.add(row);
          metroBestCost = minCost;
        }
      } else {
        metroBestCost = minCost;
      }
      // 최소 환승 경로가 존재하고 최단 경로와 다른 경우
      if (fewestTransferPathIdx >= 0 && (fewestTransferPathIdx != shortestPathIdx || isFewestTransferT != isShortestT)) {
        DataRow row = new DataRow();
        row.add(String.valueOf(fewestTransferPathIdx));
        row.add(String.valueOf(1));
        row.add(String.valueOf(isFewestTransferT ? 1 : 0));
        totalPathResult.add(row);
      }
      // 최단 도보 경로가 존재하고 다른 경로들과 다른 경우
      if (fastestPathIdx >= 0 && ((fastestPathIdx != shortestPathIdx || isFastestT != isShortestT)
          && (fastestPathIdx != fewestTransferPathIdx || isFastestT != isFewestTransferT))) {
        DataRow row = new DataRow();
        row.add(String.valueOf(fastestPathIdx));
        row.add(String.valueOf(2));
        row.add(String.valueOf(isFastestT ? 1 : 0));
        totalPathResult.add(row);
      }
      // The shared tables are cleared and refilled before the adapter is created and attached.
      // These fields must be non-null here.
      publicPath.clear();
      if (totalPathResult.size() > 0) {
        publicPath.addAll(totalPathResult);
      }
      publicPathResultAll.clear();
      publicPathResultAllT.clear();
      publicPathResultAll.putAll(pathResultAll);
      publicPathResultAllT.putAll(pathResultAllT);
      publicPathStarts.clear();
      publicPathStarts.addAll(pathStartPois);
      publicPathEnds.clear();
      publicPathEnds.addAll(pathEndPois);
      mapPublicPathAdapter = new MapPublicPathAdapter(MapActivity.this);
      lvPublicPath.setAdapter(mapPublicPathAdapter);
      lvPublicPath.requestLayout();
      tvPathTitle.setText(startTitle + " → " + endTitle);
    } else {
      // 9999 marks the metro side as empty, so the bus comparison at 1281 and the check at 1306
      // treat it as absent.
      metroWalkDuration = 9999;
      metroBestCost = 9999;
    }
    // 시작/끝 위치 근처의 버스 노선 정류장을 찾는다.
    int busLine = 0;
    boolean isBusNear = false;
    // Each busPathStation entry is split on "|", escaped because split takes a regular expression,
    // into latitude, longitude and a line value. The first entry within range of either end wins,
    // so only one busLine is ever searched. The passes widen from 0.5 to 1.0 to 2.0.
    for (int i = 0; i < busPathStation.length; i++) {
      String[] ss = busPathStation[i].split("\\|");
      float distStart = Utils.distFrom(startLat, startLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
      float distEnd = Utils.distFrom(endLat, endLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
      if (distStart <= 0.5F || distEnd <= 0.5F) {
        busLine = Integer.parseInt(ss[2]);
        isBusNear = true;
        break;
      }
    }
    if (!isBusNear) {
      for (int i = 0; i < busPathStation.length; i++) {
        String[] ss = busPathStation[i].split("\\|");
        float distStart = Utils.distFrom(startLat, startLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
        float distEnd = Utils.distFrom(endLat, endLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
        if (distStart <= 1.0F || distEnd <= 1.0F) {
          busLine = Integer.parseInt(ss[2]);
          isBusNear = true;
          break;
        }
      }
    }
    if (!isBusNear) {
      for (int i = 0; i < busPathStation.length; i++) {
        String[] ss = busPathStation[i].split("\\|");
        float distStart = Utils.distFrom(startLat, startLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
        float distEnd = Utils.distFrom(endLat, endLon, Float.parseFloat(ss[0]), Float.parseFloat(ss[1]));
        if (distStart <= 2.0F || distEnd <= 2.0F) {
          busLine = Integer.parseInt(ss[2]);
          isBusNear = true;
          break;
        }
      }
    }
    int busBestCost;
    if (isBusNear && pois != null && pois.size() > 0) {
      DataTable busStartPois = new DataTable();
      DataTable busEndPois = new DataTable();
      // 해당 노선의 정류장 중 시작/끝 위치로부터 0.5km 거리 안에 있는 정류장을 거리순으로 추출한다.
      for (int i = 0; i < pois.size(); i++) {
        if (pois.get(i).get(3).equals("10")) {
          int stationIdx = -1;
          int slIdx = -1;
          // busStations records are 20 bytes: the pois index in bytes 4-7, and in bytes 10-11 the
          // first busSLs record for that station. The first matching record is taken.
          for (int k = 0; k < busStations.length / 20; k++) {
            int offset = k * 20;
            byteToInt(busStations[offset + 3], busStations[offset + 2], busStations[offset + 1], busStations[offset]);
            int poiIdx = byteToInt(busStations[offset + 7], busStations[offset + 6], busStations[offset + 5], busStations[offset + 4]);
            byteToInt((byte) 0, (byte) 0, busStations[offset + 9], busStations[offset + 8]);
            int slStart = byteToInt((byte) 0, (byte) 0, busStations[offset + 11], busStations[offset + 10]);
            if (poiIdx == i) {
              stationIdx = k;
              slIdx = slStart;
              break;
            }
          }
          if (stationIdx >= 0 && slIdx >= 0) {
            int lineIdx = -1;
            // busSLs records are 8 bytes: station, line and order as 16-bit values. Records for
            // one station must be contiguous from slStart. The loop ends on the last line listed
            // for the station, and only that line is tested below.
            while (slIdx < busSLs.length / 8) {
              int offset = slIdx * 8;
              int slStation = byteToInt((byte) 0, (byte) 0, busSLs[offset + 1], busSLs[offset]);
              int slLine = byteToInt((byte) 0, (byte) 0, busSLs[offset + 3], busSLs[offset + 2]);
              if (slStation != stationIdx) {
                break;
              }
              slIdx++;
              lineIdx = slLine;
            }
            if (lineIdx >= 0) {
              // busLines records are 24 bytes. The reads skip 20 bytes of fields so that lineId1
              // and lineId2 come from bytes 20-23. The station is kept only if busLine matches
              // either one.
              ByteBuffer buffer = ByteBuffer.wrap(busLines, lineIdx * 24, 24);
              buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).get();
              buffer.order(ByteOrder.LITTLE_ENDIAN).get();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              buffer.order(ByteOrder.LITTLE_ENDIAN).get();
              buffer.order(ByteOrder.LITTLE_ENDIAN).get();
              short lineId1 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              short lineId2 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              if (busLine != lineId1 && busLine != lineId2) {
                continue;
              }
              int vertex = -1;
              try {
                vertex = Integer.parseInt(pois.get(i).get(5));
              } catch (Exception ex) {
              }
              if (vertex > 0) {
                ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
                float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
                float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
                DataRow row1 = new DataRow();
                DataRow row2 = new DataRow();
                if (distStartF <= 0.5F) {
                  row1.add(String.valueOf(i));
                  row1.add(String.valueOf(distStartF));
                  if (busStartPois.size() != 0) {
                    boolean isAddStart = false;
                    // This is the same capped insertion as the metro lists, but keeps up to 7
                    // rows.
                    for (int j = 0; j < busStartPois.size() && j != 7; j++) {
                      if (distStartF < Float.parseFloat(busStartPois.get(j).get(1))) {
                        busStartPois.add(j, row1);
                        isAddStart = true;
                        break;
                      }
                    }
                    if (!isAddStart && busStartPois.size() < 7) {
                      busStartPois.add(row1);
                    }
                  } else {
                    busStartPois.add(row1);
                  }
                }
                if (distEndF <= 0.5F) {
                  row2.add(String.valueOf(i));
                  row2.add(String.valueOf(distEndF));
                  if (busEndPois.size() == 0) {
                    busEndPois.add(row2);
                  } else {
                    boolean isAddEnd = false;
                    for (int k = 0; k < busEndPois.size() && k != 7; k++) {
                      if (distEndF < Float.parseFloat(busEndPois.get(k).get(1))) {
                        busEndPois.add(k, row2);
                        isAddEnd = true;
                        break;
                      }
                    }
                    if (!isAddEnd && busEndPois.size() < 7) {
                      busEndPois.add(row2);
                    }
                  }
                }
              }
            }
          }
        }
      }
      // 0.5km 거리 안에 있는 정류장이 없는 경우 1.0km 거리로 늘려서 조회한다.
      if (busStartPois.size() == 0 || busEndPois.size() == 0) {
        for (int i = 0; i < pois.size(); i++) {
          if (pois.get(i).get(3).equals("10")) {
            int stationIdx = -1;
            int slIdx = -1;
            for (int k = 0; k < busStations.length / 20; k++) {
              int offset = k * 20;
              byteToInt(busStations[offset + 3], busStations[offset + 2], busStations[offset + 1], busStations[offset]);
              int poiIdx = byteToInt(busStations[offset + 7], busStations[offset + 6], busStations[offset + 5], busStations[offset + 4]);
              byteToInt((byte) 0, (byte) 0, busStations[offset + 9], busStations[offset + 8]);
              int slStart = byteToInt((byte) 0, (byte) 0, busStations[offset + 11], busStations[offset + 10]);
              if (poiIdx == i) {
                stationIdx = k;
                slIdx = slStart;
                break;
              }
            }
            if (stationIdx >= 0 && slIdx >= 0) {
              short lineIdx = -1;
              while (slIdx < busSLs.length / 8) {
                ByteBuffer buffer = ByteBuffer.wrap(busSLs, slIdx * 8, 8);
                short slStation = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short slLine = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (slStation != stationIdx) {
                  break;
                }
                slIdx++;
                lineIdx = slLine;
              }
              if (lineIdx >= 0) {
                ByteBuffer buffer = ByteBuffer.wrap(busLines, lineIdx * 24, 24);
                buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                short lineId1 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short lineId2 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (busLine != lineId1 && busLine != lineId2) {
                  continue;
                }
                int vertex = -1;
                try {
                  vertex = Integer.parseInt(pois.get(i).get(5));
                } catch (Exception ex) {
                }
                if (vertex > 0) {
                  ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
                  float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                  float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                  float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
                  float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
                  DataRow row1 = new DataRow();
                  DataRow row2 = new DataRow();
                  if (distStartF <= 1.0F) {
                    row1.add(String.valueOf(i));
                    row1.add(String.valueOf(distStartF));
                    if (busStartPois.size() != 0) {
                      boolean isAddStart = false;
                      for (int j = 0; j < busStartPois.size() && j != 7; j++) {
                        if (distStartF < Float.parseFloat(busStartPois.get(j).get(1))) {
                          busStartPois.add(j, row1);
                          isAddStart = true;
                          break;
                        }
                      }
                      if (!isAddStart && busStartPois.size() < 7) {
                        busStartPois.add(row1);
                      }
                    } else {
                      busStartPois.add(row1);
                    }
                  }
                  if (distEndF <= 1.0F) {
                    row2.add(String.valueOf(i));
                    row2.add(String.valueOf(distEndF));
                    if (busEndPois.size() == 0) {
                      busEndPois.add(row2);
                    } else {
                      boolean isAddEnd = false;
                      for (int k = 0; k < busEndPois.size() && k != 7; k++) {
                        if (distEndF < Float.parseFloat(busEndPois.get(k).get(1))) {
                          busEndPois.add(k, row2);
                          isAddEnd = true;
                          break;
                        }
                      }
                      if (!isAddEnd && busEndPois.size() < 7) {
                        busEndPois.add(row2);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // 1.0km 거리 안에 있는 정류장이 없는 경우 2.0km 거리로 늘려서 조회한다.
      if (busStartPois.size() == 0 || busEndPois.size() == 0) {
        for (int i = 0; i < pois.size(); i++) {
          if (pois.get(i).get(3).equals("10")) {
            int stationIdx = -1;
            int slIdx = -1;
            for (int k = 0; k < busStations.length / 20; k++) {
              int offset = k * 20;
              byteToInt(busStations[offset + 3], busStations[offset + 2], busStations[offset + 1], busStations[offset]);
              int poiIdx = byteToInt(busStations[offset + 7], busStations[offset + 6], busStations[offset + 5], busStations[offset + 4]);
              byteToInt((byte) 0, (byte) 0, busStations[offset + 9], busStations[offset + 8]);
              int slStart = byteToInt((byte) 0, (byte) 0, busStations[offset + 11], busStations[offset + 10]);
              if (poiIdx == i) {
                stationIdx = k;
                slIdx = slStart;
                break;
              }
            }
            if (stationIdx >= 0 && slIdx >= 0) {
              int lineIdx = -1;
              while (slIdx < busSLs.length / 8) {
                int offset = slIdx * 8;
                int slStation = byteToInt((byte) 0, (byte) 0, busSLs[offset + 1], busSLs[offset]);
                int slLine = byteToInt((byte) 0, (byte) 0, busSLs[offset + 3], busSLs[offset + 2]);
                if (slStation != stationIdx) {
                  break;
                }
                slIdx++;
                lineIdx = slLine;
              }
              if (lineIdx >= 0) {
                ByteBuffer buffer = ByteBuffer.wrap(busLines, lineIdx * 24, 24);
                buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                buffer.order(ByteOrder.LITTLE_ENDIAN).get();
                short lineId1 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short lineId2 = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (busLine != lineId1 && busLine != lineId2) {
                  continue;
                }
                int vertex;
                try {
                  vertex = Integer.parseInt(pois.get(i).get(5));
                } catch (Exception ex) {
                  vertex = -1;
                }
                if (vertex > 0) {
                  ByteBuffer bb1 = ByteBuffer.wrap(poiLocs, vertex * 16, 8);
                  float lat = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                  float lon = bb1.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                  float distStartF = Utils.distFrom(startLat, startLon, lat, lon);
                  float distEndF = Utils.distFrom(endLat, endLon, lat, lon);
                  DataRow row1 = new DataRow();
                  DataRow row2 = new DataRow();
                  if (distStartF <= 2.0F) {
                    row1.add(String.valueOf(i));
                    row1.add(String.valueOf(distStartF));
                    if (busStartPois.size() != 0) {
                      boolean isAddStart = false;
                      for (int j = 0; j < busStartPois.size() && j != 7; j++) {
                        if (distStartF < Float.parseFloat(busStartPois.get(j).get(1))) {
                          busStartPois.add(j, row1);
                          isAddStart = true;
                          break;
                        }
                      }
                      if (!isAddStart && busStartPois.size() < 7) {
                        busStartPois.add(row1);
                      }
                    } else {
                      busStartPois.add(row1);
                    }
                  }
                  if (distEndF <= 2.0F) {
                    row2.add(String.valueOf(i));
                    row2.add(String.valueOf(distEndF));
                    if (busEndPois.size() == 0) {
                      busEndPois.add(row2);
                    } else {
                      boolean isAddEnd = false;
                      for (int k = 0; k < busEndPois.size() && k != 7; k++) {
                        if (distEndF < Float.parseFloat(busEndPois.get(k).get(1))) {
                          busEndPois.add(k, row2);
                          isAddEnd = true;
                          break;
                        }
                      }
                      if (!isAddEnd && busEndPois.size() < 7) {
                        busEndPois.add(row2);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      int maxBusStations = busStations.length / 20;
      int maxBusSLs = busSLs.length / 8;
      int maxBusDurations = busStationDuration.length / 8;
      DataTable busPathResult = new DataTable();
      for (int i = 0; i < busStartPois.size() && i != 7; i++) {
        // The loop ends, rather than skips, at the first end candidate whose pois index equals the
        // start candidate's. Later end candidates for this i are not tried.
        for (int j = 0; j < busEndPois.size() && j != 7
            && !busStartPois.get(i).get(0).equals(busEndPois.get(j).get(0)); j++) {
          int startStationIdx = -1;
          int slIdx = -1;
          // There is no break, so the last busStations record with this pois index is used. The
          // end lookup below takes the first.
          for (int k = 0; k < maxBusStations; k++) {
            ByteBuffer buffer = ByteBuffer.wrap(busStations, k * 20, 20);
            buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            int poiIdx = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
            short slStart = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
            if (poiIdx == Integer.parseInt(busStartPois.get(i).get(0))) {
              startStationIdx = k;
              slIdx = slStart;
            }
          }
          int endStationIdx = -1;
          for (int k = 0; k < maxBusStations; k++) {
            ByteBuffer buffer = ByteBuffer.wrap(busStations, k * 20, 20);
            buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (buffer.order(ByteOrder.LITTLE_ENDIAN).getInt() == Integer.parseInt(busEndPois.get(j).get(0))) {
              endStationIdx = k;
              break;
            }
          }
          if (startStationIdx >= 0 && slIdx >= 0 && endStationIdx >= 0) {
            // 출발 정류장을 지나는 노선 목록을 추출한다.
            DataTable stationLines = new DataTable();
            // Collects [line, order] for every busSLs record of the start station. The run ends at
            // the first record for another station.
            for (; slIdx < maxBusSLs; slIdx++) {
              ByteBuffer buffer = ByteBuffer.wrap(busSLs, slIdx * 8, 8);
              short slStation = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              short slLine = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              short slOrder = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
              if (slStation != startStationIdx) {
                break;
              }
              DataRow row = new DataRow();
              row.add(String.valueOf(slLine));
              row.add(String.valueOf(slOrder));
              stationLines.add(row);
            }
            // 노선별로 출발 정류장에서 도착 정류장까지의 소요 시간을 누적한다.
            for (int k = 0; k < stationLines.size(); k++) {
              int duration = -1;
              short prevLine = -1;
              for (int m = 0; m < maxBusDurations; m++) {
                ByteBuffer buffer = ByteBuffer.wrap(busStationDuration, m * 8, 8);
                short line = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short fromStation = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short toStation = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                short time = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
                if (duration >= 0 && line != Integer.parseInt(stationLines.get(k).get(0))) {
                  break;
                }
                if (duration < 0 && line == Integer.parseInt(stationLines.get(k).get(0)) && fromStation == startStationIdx) {
                  if (endStationIdx == toStation) {
                    double lengthStart = Double.parseDouble(busStartPois.get(i).get(1));
                    double lengthEnd = Double.parseDouble(busEndPois.get(j).get(1));
                    double timeStart = publicDuration(lengthStart, 0);
                    double timeEnd = publicDuration(lengthEnd, 0);
                    DataRow row = new DataRow();
                    row.add(String.valueOf(i));
                    row.add(String.valueOf(j));
                    row.add(String.valueOf(time));
                    row.add(String.valueOf(line));
                    row.add(String.valueOf(startStationIdx));
                    row.add(String.valueOf(endStationIdx));
                    // Row layout: [start candidate, end candidate, ride time, line, start station,
                    // end station, total]. The total is walking rounded up plus the ride. For
                    // example, walks of 2.4 and 3.1 give 6, and a ride of 20 gives 26.
                    row.add(String.valueOf((int) Math.ceil(timeStart + timeEnd) + time));
                    busPathResult.add(row);
                    break;
                  }
                  duration = time;
                  prevLine = line;
                } else {
                  if (duration >= 0) {
                    // Passing the start station again restarts the sum from that segment.
                    if (fromStation == startStationIdx) {
                      duration = time;
                    } else {
                      duration += time;
                    }
                  }
                  if (duration >= 0 && endStationIdx == toStation) {
                    double lengthStart = Double.parseDouble(busStartPois.get(i).get(1));
                    double lengthEnd = Double.parseDouble(busEndPois.get(j).get(1));
                    double timeStart = publicDuration(lengthStart, 0);
                    double timeEnd = publicDuration(lengthEnd, 0);
                    DataRow row = new DataRow();
                    row.add(String.valueOf(i));
                    row.add(String.valueOf(j));
                    row.add(String.valueOf(duration));
                    row.add(String.valueOf(prevLine));
                    row.add(String.valueOf(startStationIdx));
                    row.add(String.valueOf(endStationIdx));
                    row.add(String.valueOf((int) Math.ceil(timeStart + timeEnd) + duration));
                    busPathResult.add(row);
                    break;
                  }
                }
              }
            }
          }
        }
      }
      // The row kept per line at 1269 is the first in the order Utils.sort leaves on column 6.
      Utils.sort(busPathResult, 6, 0);
      // 노선별로 하나의 경로만 남긴다.
      DataTable busPaths = new DataTable();
      HashMap<String,String> busLineMap = new HashMap<String,String>();
      double walkEndTime = 0.0;
      busBestCost = 9999;
      int busBestIdx = -1;
      double walkStartTime = 0.0;
      for (int i = 0; i < busPathResult.size(); i++) {
        String lineId = busPathResult.get(i).get(3);
        int cost = Integer.parseInt(busPathResult.get(i).get(6));
        double lengthStart = Double.parseDouble(busStartPois.get(Integer.parseInt(busPathResult.get(i).get(0))).get(1));
        double lengthEnd = Double.parseDouble(busEndPois.get(Integer.parseInt(busPathResult.get(i).get(1))).get(1));
        // The best cost is found by scanning every row, independent of the sort.
        if (cost < busBestCost) {
          walkStartTime = publicDuration(lengthStart, 0);
          walkEndTime = publicDuration(lengthEnd, 0);
          busBestIdx = i;
          busBestCost = cost;
        }
        if (!busLineMap.containsKey(lineId)) {
          busLineMap.put(lineId, lineId);
          DataRow row = new DataRow();
          // Bus rows are [row index in busPathResult, type 3, 0]. Their column 0 indexes
          // publicPathBusResultAll, not the metro maps.
          row.add(String.valueOf(i));
          row.add(String.valueOf(3));
          row.add(String.valueOf(0));
          busPaths.add(row);
        }
      }
      // These times are truncated, unlike the rounded-up metro walks. For example, 4.7 becomes 4.
      int busWalkDuration = (int) walkStartTime + (int) walkEndTime;
      if (busBestIdx >= 0) {
        // 버스 경로가 지하철 경로보다 나은 경우 앞에 추가한다.
        if (busBestCost >= metroBestCost && (busBestCost != metroBestCost || busWalkDuration >= metroWalkDuration)) {
          publicPath.addAll(busPaths);
        } else {
          for (int i = busPaths.size() - 1; i >= 0; i--) {
            publicPath.add(0, busPaths.get(i));
          }
        }
        publicPathBusStarts.clear();
        publicPathBusEnds.clear();
        publicPathBusResultAll.clear();
        publicPathBusStarts.addAll(busStartPois);
        publicPathBusEnds.addAll(busEndPois);
        publicPathBusResultAll.addAll(busPathResult);
      } else {
        publicPathBusStarts.clear();
        publicPathBusEnds.clear();
        publicPathBusResultAll.clear();
      }
    } else {
      publicPathBusStarts.clear();
      publicPathBusEnds.clear();
      publicPathBusResultAll.clear();
      busBestCost = 9999;
    }
    // 지하철, 버스 경로가 모두 없는 경우
    if (busBestCost == 9999 && metroBestCost == 9999) {
      if (startPoiId.equals(res.getString(R.string.m0106))) {
        startPoiId = String.valueOf(nearPoi(application.getMapPathActivity().startLat,
            application.getMapPathActivity().startLon));
      }
      if (endPoiId.equals(res.getString(R.string.m0106))) {
        endPoiId = String.valueOf(nearPoi(application.getMapPathActivity().endLat,
            application.getMapPathActivity().endLon));
      }
      application.action("901",
          "0," + application.getMapPathActivity().getStartTitle() + ","
          + application.getMapPathActivity().getEndTitle() + "," + startPoiId + "," + endPoiId, true);
      application.getMapPathActivity().dismissProgress();
      if (application.getMapPathActivity() != null) {
        application.getMapPathActivity().toast(R.string.m0207);
        changeViewToMapActivityDefault();
      }
      return;
    }
    // A route was found: record action "900", then close the path screen and the other open map
    // screens.
    application.action("900",
        application.getMapPathActivity().getStartTitle() + "," + application.getMapPathActivity().getEndTitle()
        + "," + startPoiId + "," + endPoiId, true);
    if (application.getMapPathActivity() != null) {
      application.getMapPathActivity().addRecentSearchWord();
      application.getMapPathActivity().dismissProgress();
      application.getMapPathActivity().finish();
    }
    application.removeBusPopupActivityStack();
    if (application.getMapPoiActivity() != null) {
      application.getMapPoiActivity().finish();
      application.setMapPoiActivity(null);
    }
    if (application.getMetroMapPoiActivity() != null) {
      application.getMetroMapPoiActivity().finish();
      application.setMetroMapPoiActivity(null);
    }
  }
}
